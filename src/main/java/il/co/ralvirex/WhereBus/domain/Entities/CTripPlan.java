/*
 * Wraps one plan from a trip-plan response, built from another plan or from saved string data. It
 * adds a plan ID, an on-the-bus flag, an obsolete flag and a lazily built list of CTripPlanLeg
 * objects, one per route. Each constructor ensures an ID from a class-wide counter. When the
 * value-16 bit of the from-location's native flags is set, it also zeroes the first route's
 * walking distances and sets the on-the-bus flag. Per-leg queries go through getLegs(), which
 * builds the legs on first call, and then ask the chosen leg for next-bus times, minutes and
 * formatted strings. The location getters need the plan parameters to be non-null.
 */
package il.co.ralvirex.WhereBus.domain.Entities;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.WhereBus.general.CGeneralUtils;
import il.co.ralvirex.fix.Timestamp;

import java.util.ArrayList;
import java.util.Calendar;

public	class		CTripPlan extends CTrailcorderFIX.Cmessage_TripPlanResponse.Cgroup_Plans
						{
						private final CTripPlanParams m_pTripPlanParams;
						private boolean m_bOnTheBus;
						private boolean m_bObsoletePlan = false;
						
						/**
						 * Shared by all instances: seeded once with the current Timestamp time
						 * when the class loads, and incremented each time setID hands out an ID.
						 */
						static	long m_NextPlandID = new Timestamp().getTime();
						/**
						 * Null until the first getLegs() call, and stays null if the plan has no
						 * routes array.
						 */
						private	ArrayList<CTripPlanLeg>	m_pLegs;
						
						
						public		CTripPlan(
							CTrailcorderFIX.Cmessage_TripPlanResponse.Cgroup_Plans i_Plan,
							CTripPlanParams	i_TripPlanParams
							)
							{
							super.copyFrom(i_Plan);
							// Runs after copyFrom, so an ID already present in the copied data is
							// kept; only a missing ID draws from the counter.
							setID();
							
							m_pTripPlanParams = i_TripPlanParams;
							
							try
								{
								// Any exception here is swallowed, such as from null params, a
								// null from-location, or a null or empty routes array. m_bOnTheBus
								// then stays false, and a zeroing done before the failure stays in
								// place.
								if
									(
									(m_pTripPlanParams.getFromLocation().getNativeLocationFlags() != null) &&
									((m_pTripPlanParams.getFromLocation().getNativeLocationFlags() & 16) != 0)
									)
									{
									setDistanceFromFirstRouteStart(0);
									getRoutes()[0].setWalkingDistance(0);
										
									m_bOnTheBus = true;
									}
								}
							catch (Exception e)
								{}
							
							return;
							}
						
						public		CTripPlan( CTripPlan t)
							{
							// m_pLegs and the obsolete flag are not taken from t, so the copy
							// starts non-obsolete and rebuilds its legs on demand.
							super.copyFrom(t);
							setID();
							
							this.m_pTripPlanParams = t.m_pTripPlanParams;
							
							// Unlike the other two constructors, this check is not inside a try.
							// Null params, a null from-location, or a null or empty routes array
							// throw out of the constructor.
							if	(
								(m_pTripPlanParams.getFromLocation().getNativeLocationFlags() != null) &&
								((this.m_pTripPlanParams.getFromLocation().getNativeLocationFlags() & 16) != 0)
								)
								{
								setDistanceFromFirstRouteStart(0);
								getRoutes()[0].setWalkingDistance(0);
									
								m_bOnTheBus = true;
								}
							
							return;
							}
						
						public		CTripPlan
							(
							String	i_strSaveDate,
							CTripPlanParams	i_TripPlanParams
							)
							{
							// fromString fills the inherited fields from the saved string before
							// setID runs, so a plan ID found in the saved data is kept.
							fromString(i_strSaveDate);
							setID();
							
							m_pTripPlanParams = i_TripPlanParams;
							
							try
								{
								if
									(
									(m_pTripPlanParams.getFromLocation().getNativeLocationFlags() != null) &&
									((m_pTripPlanParams.getFromLocation().getNativeLocationFlags() & 16) != 0)
									)
									{
									setDistanceFromFirstRouteStart(0);
									getRoutes()[0].setWalkingDistance(0);
										
									m_bOnTheBus = true;
									}
								}
							catch (Exception e)
								{}
							
							return;
							}
						
						public	void	makeObsolete()
							{
							m_bObsoletePlan = true;
							}
						
						public	boolean	isObsolete()
							{
							return	m_bObsoletePlan;
							}
						
						public	boolean	isOnTheBus()
							{
							return m_bOnTheBus;
							}
						
						private void setID()
							{
							/// set the plan ID
							Long q = getPlanID();
							
							if(q==null)
								{
								// Example: if the counter holds 1000 and two plans arrive without
								// IDs, they get 1000 and 1001, and the counter ends at 1002.
								q = m_NextPlandID;
								m_NextPlandID++;
								
								this.setPlanID(q);
								}
							}
						
						private void	createTripPlanLegs()
							{
							CTripPlanParams	l_Params;
							
							// Legs are built once; later calls keep the existing list even if the
							// routes change afterwards.
							if(m_pLegs!=null)
								{
								return;
								}
							
							Cgroup_Routes[] r = this.getRoutes();
							
							if(r==null)
								{
								return;
								}
							
							m_pLegs = new ArrayList<>();
							
							for	(int	i		= 0		;
								i	< r.length	;
								i++			)
								{
								CEBLocation pickupLocation = null;
								CEBLocation dropoffLocation = null;
								
								// The first route gets the plan's from-location as pickup, and the
								// last route gets the to-location as drop-off. With a single route
								// both branches apply to the same leg; middle legs get null for
								// both.
								if(i==0)
									{
									pickupLocation = ((l_Params=m_pTripPlanParams) != null) ? l_Params.getFromLocation() : null;

									// Only a distance to start above 50 overwrites the route's
									// walking distance; otherwise the route keeps its own value.
									// The end distance below follows the same rule.
									if	(
										(this.getDistanceToStart() != null) &&
										(this.getDistanceToStart() > 50)
										)
										{
										r[i].setWalkingDistance(this.getDistanceToStart());
										}
									}

								if(i==r.length-1)
									{
									dropoffLocation = ((l_Params=m_pTripPlanParams) != null) ? l_Params.getToLocation() : null;

									if	(
										(this.getDistanceToEnd() != null) &&
										(this.getDistanceToEnd() > 50)
										)
										{
										r[i].setWalkingDistanceToNextStop(this.getDistanceToEnd());
										}
									}
								
								// Each leg holds the route object itself, so the walking distances
								// set just above are the values the leg reports.
								m_pLegs.add(	new CTripPlanLeg(	this						,
													r[i]						,
													pickupLocation					,
													dropoffLocation					));
								}
							
							return	;
							}
						
						// return a timestamp
						public	Timestamp	getPickupNextBusTime(int Leg)
							{
							CTripPlanLeg		l_Leg		;
							
							ArrayList<CTripPlanLeg>	l_Legs	=
							this.getLegs()									;
							
							// Returns null when there are no legs or the index is outside
							// 0..size-1; the other per-leg getters use the same check.
							if((l_Legs == null) || (Leg < 0) || (Leg >= l_Legs.size()))
								{
								return	null	;
								}
							
							l_Leg = l_Legs.get(Leg);
							
							return	l_Leg.getPickupNextBusTime()	;
							}
						
						public	Timestamp	getDropOffNextBusTime(int Leg)
							{
							Timestamp	l_NextPickupBus;
							
							long	l_PickupNextBusMinute;
							long	l_DropOffNextBusTime;
							
							CTripPlanLeg		l_Leg		;
							
							ArrayList<CTripPlanLeg>	l_Legs	=
							this.getLegs()									;
							
							if((l_Legs == null) || (Leg < 0) || (Leg >= l_Legs.size()))
								{
								return	null	;
								}
							
							l_Leg = l_Legs.get(Leg);
							
							l_NextPickupBus = l_Leg.getPickupNextBusTime();
							
							if(l_NextPickupBus == null)
								{
								return	null	;
								}
							
							// Dividing by 60000 truncates the pickup time to whole minutes.
							// Example: pickup next bus at 10:17:30, leg start minute 600 and end
							// minute 640 give 10:17 plus 40 minutes, so 10:57. An end-minute STD
							// of 30 then adds 30 × 1000 ms, giving 10:57:30; a null STD adds
							// nothing.
							l_PickupNextBusMinute =
							(l_NextPickupBus.getTime() / 60000L)			;
							
							///
							///	drop-off = pickup minute plus the leg's scheduled duration
							///
							l_DropOffNextBusTime =
							l_PickupNextBusMinute +
							(
							l_Leg.getEndMinute() -
							l_Leg.getStartMinute()
							)											;
							
							return	new Timestamp(
									(l_DropOffNextBusTime*60000L) +
				(1000*((l_Leg.getEndMinuteSTD() != null) ? l_Leg.getEndMinuteSTD() : 0)));
							}
						
						public String getPickupNextBusTimeString(int Leg)
							{
							Timestamp NextBus	=
							this.getPickupNextBusTime(Leg)	;
							
							if(NextBus==null)
								{
								return	null	;
								}
							
							// Pickup goes through the next-bus formatter, while drop-off below
							// uses the HH:MM formatter, so the two strings can differ in form.
							return	CGeneralUtils.formatSingleNextBusTime(NextBus, true)	;
							}
						
						public String getDropOffNextBusTimeString(int Leg)
							{
							Timestamp NextBus	=
							this.getDropOffNextBusTime(Leg)	;
							
							if(NextBus==null)
								{
								return	null	;
								}
							
							return	CGeneralUtils.formatTimeHHMMWithSDev(NextBus)	;
							}
						
						public	Integer	getStartMinute(int Leg)
							{
							CTripPlanLeg		l_Leg		;
							
							ArrayList<CTripPlanLeg>	l_Legs	=
							this.getLegs()									;
							
							if((l_Legs == null) || (Leg < 0) || (Leg >= l_Legs.size()))
								{
								return	null	;
								}
							
							l_Leg = l_Legs.get(Leg);
							
							return	l_Leg.getStartMinute()	;
							}
						
						/**
						 * Passes the raw start minute and its STD to the formatter; both are null
						 * when the index is out of range.
						 */
						public String getStartTimeString(int i_LegIdx)
							{
							return	CGeneralUtils.formatPickupDropoffTime(
							this.getStartMinute(i_LegIdx),
							this.getStartMinuteSTD(i_LegIdx)				);
							}
						
						private	Integer	getStartMinuteSTD(int Leg)
							{
							CTripPlanLeg		l_Leg		;
							
							ArrayList<CTripPlanLeg>	l_Legs	=
							this.getLegs()									;
							
							if((l_Legs == null) || (Leg < 0) || (Leg >= l_Legs.size()))
								{
								return	null	;
								}
							
							l_Leg = l_Legs.get(Leg);
							
							return	l_Leg.getStartMinuteSTD()	;
							}
						
						/**
						 * Returns null when the plan has no routes, so callers must check before
						 * using the list.
						 */
						public	ArrayList<CTripPlanLeg>	getLegs()
							{
							this.createTripPlanLegs();
							
							return	m_pLegs;
							}
						
						public	int	getStopTimesDayOffset()
							{
							return	CGeneralUtils.getDayOffsetSinceNow(this.getStartTime());
							}
						
						public	String	getEndMinuteString()
							{
							return	CGeneralUtils.formatPickupDropoffTime(
										this.getEndMinute(),
										this.getEndMinuteSTD());
							}
						
						/**
						 * Reads m_pTripPlanParams without a check; this getter and the two
						 * location getters below throw if it is null.
						 */
						public	String	getPickupLocationName()
							{
							return	m_pTripPlanParams.getNameFrom();
							}
						
						public	CEBLocation	getPickupLocation()
							{
							return	m_pTripPlanParams.getFromLocation();
							}
						
						public	CEBLocation	getDropoffLocation()
							{
							return	m_pTripPlanParams.getToLocation();
							}
						
						/**
						 * For a single-leg plan with a known drop-off time, returns that time's
						 * local minute of day. Example: a drop-off at 14:05 gives 60 × 14 + 5 =
						 * 845. Multi-leg plans, and plans with no next-bus time, fall back to the
						 * inherited end minute.
						 */
						public	Integer	getEndMinuteForSort()
							{
							Calendar cal				;
							Timestamp l_DropOffNextBusTime	;
							
							if	(
								(getLegs() != null) &&
								(getLegs().size() == 1) &&
								((l_DropOffNextBusTime = this.getDropOffNextBusTime(0)) != null)
								)
								{
								cal = Calendar.getInstance();
								cal.setTimeInMillis(l_DropOffNextBusTime.getTime());
								
								return	(Integer)
									(
									(60 * cal.get(Calendar.HOUR_OF_DAY)) +
									cal.get(Calendar.MINUTE)					);
								}
							
							return	super.getEndMinute();
							}
						}
