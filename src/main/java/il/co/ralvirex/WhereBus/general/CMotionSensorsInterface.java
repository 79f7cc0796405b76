/*
 * Turns phone motion into a heading, an accumulated horizontal rotation and an integrated speed,
 * and hands each to an optional listener on the main thread. start registers the accelerometer and
 * the fused orientation provider; the CGyroscope and CSpeedometer that compute rotation and speed,
 * and the gyroscope registration, exist only when start gets bEnableDebug true. Fused orientation
 * callbacks refresh shared tilt and heading fields, while accelerometer readings are averaged into
 * windows of at least 0.1 s; from the third finished window on, each is copied into m_pSamples,
 * integrated into speed, and prompts the gyroscope to close its own window once it exceeds 0.2 s.
 * The azimuth, speed and rotation posts share one m_bPostPending flag, so one post is queued at a
 * time and a change seen meanwhile forces the next chance to post. stop clears the listeners,
 * unregisters everything and writes the recorded samples to a text file and a JSON file.
 */
package il.co.ralvirex.WhereBus.general;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.location.DeviceOrientationListener;
import com.google.android.gms.location.DeviceOrientationRequest;
import com.google.android.gms.location.FusedOrientationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import il.co.ralvirex.WhereBus.CWhereBusApp;
import il.co.ralvirex.location.CLLocation;
import il.co.ralvirex.util.CDictionary;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

public class CMotionSensorsInterface implements SensorEventListener {
    private static final int MAX_SAMPLES_QUEUE = 2;


    /**
     * Called on the main thread with the integrated speed and the timestamp, in seconds, of the
     * last reading in the window that produced it. The speed is accelerometer units times seconds,
     * so m/s for readings in m/s².
     */
    public interface ISpeedChangedListener {
        void onSpeedChanged(double speed, double ts);
    }

    /**
     * Called on the main thread with the fused heading in degrees and that update's
     * elapsed-realtime timestamp in nanoseconds.
     */
    public interface IAzimuthChangedListener {
        void onAzimuthChanged(float azimuth, long lastTS);
    }

    /**
     * Called on the main thread with the rotation about the vertical axis, in radians, summed
     * since the CGyroscope was created. ts is the accelerometer time, in seconds, that closed the
     * window.
     */
    public interface IRotationChangedListener {
        void onRotationChanged(double totalHorizontalRotationRadians, double ts);
    }

    private IAzimuthChangedListener m_pAzimuthListener;
    private ISpeedChangedListener m_pSpeedListener;
    private IRotationChangedListener m_pRotationListener;
    /**
     * Set when a heading change arrives while another post is still queued; it makes the next
     * orientation callback post even if the whole-degree heading has not changed since.
     */
    private boolean m_bPostAzimuthWhenPossible;
    /**
     * Single guard for all three listener posts: set when a Runnable is queued and cleared inside
     * that Runnable after the listener returns. While it is set, azimuth, speed and rotation
     * changes only raise their own post-when-possible flag.
     */
    private boolean m_bPostPending;
    private long m_LastPostToAzimuthListener;

    private float m_TotalAzimuth;

    private double m_LastHorizontalRotationRate;

    private final Context m_pContext;
    /**
     * Tilt angle in radians from the latest fused orientation update: the roll angle when the
     * configuration is landscape, the pitch angle otherwise. The gyroscope turn-rate projection
     * and every accelerometer sample's tilt average read it.
     */
    private float m_LastRollRAD;
    private float m_LastPitchRAD;
    /**
     * m_CurrentAzimuth holds every fused heading. m_LastAzimuth changes only when the whole-degree
     * value changes or a deferred post is due, so it is the value compared against and the one
     * getAzimuth returns.
     */
    private float m_CurrentAzimuth;
    private float m_LastAzimuth;
    private float m_HeadingErrorDegrees;
    private float m_ConservativeHeadingErrorDegrees;

    FusedOrientationProviderClient m_pOrientationClient;
    private DeviceOrientationListener m_pDeviceOrientationListener;
    private ExecutorService m_pOrientationExecutor;

    /**
     * Only stores the context; no sensor work happens until start.
     */
    public CMotionSensorsInterface(Context pContext) {
        m_pContext = pContext;
    }

    public double getRotation() {
        return m_LastHorizontalRotationRate;
    }

    /**
     * Compares the signs of two signed bearing differences through getTurnDirection. For example,
     * -5 and -30 are both left and give true, 10 and -10 give false, and 0 with 0 are both unknown
     * and give true.
     */
    public boolean rotationHasSameDirection(int bearing1, int bearing2) {
        return getTurnDirection(bearing1) == getTurnDirection(bearing2);
    }

    /**
     * Configuration orientation captured in start. It picks the landscape or portrait formulas in
     * the orientation callback, calcHorizontalRotation and applySample, so
     * setNewConfigurationOrientation must be called on a configuration change or those formulas
     * stay on the old layout.
     */
    private int m_LastConfigurationOrientation;

    public void setNewConfigurationOrientation(int newConfigurationOrientation) {
        m_LastConfigurationOrientation = newConfigurationOrientation;
    }


    public enum CalcMethod {
        accBased,
        landscape,
        portrait,
        pitchRollRelation,
        rollPitchRelation,
    }

    // region Calibration for speedometer

    public enum SelectedAxis {
        none,
        x,
        y,
        z,
    }

    public enum DeviceOrientation {
        portraitFlat,
        portraitTall,
        portraitFlatRight,
        portraitFlatLeft,
        portraitTallRight,
        portraitTallLeft,
        landscapeFlat,
        landscapeTal,
        landscapTallRight,
        landscapTallLeft,
        landscapeFlatRight,
        landscapeFlatLeft,
        unKnown,
    }

    /**
     * Collects gyroscope readings into a CGyroscopeSample window. Windows are closed only from
     * startNewSample, which the speedometer calls after each integrated accelerometer window, so
     * rotation accumulates only while accelerometer data flows through CSpeedometer.
     */
    public class CGyroscope {
        private static final double MAX_GYROSCOPE_SAMPLE_DURATION_SECONDS = 0.2;
        private static final double MIN_GYROSCOPE_SIGNAL_FOR_RECALIBRATION = 180;

        private int m_DebugLevel = 0;
        private double m_LastRawY;
        private double m_LastRawX;
        private double m_LastRawZ;

        private float m_PrevRoll;
        private float m_PrevPitch;

        private double m_LastGyroscopeChangeTime;

        CalcMethod m_LastMethod = CalcMethod.accBased;

        private double m_TotalHorizontalRotation;
        private double m_PrevLastHorizontalRotationRate;
        private double m_TotalX;
        private double m_TotalY;
        private double m_TotalRotationsForAverage;

        private boolean m_bPostRotationWhenPossible;

        private ArrayList<Double> m_pRotationsBacklog;

        private static final int MAX_PITCH_FOR_Y = -46;
        private static final int MIN_PITCH_FOR_Y = -80;

        private static final int MIN_ROLL_FOR_Y = 0;
        private static final int MAX_ROLL_FOR_Y = 90;

        private static final int MAX_PITCH_FOR_X = 10;
        private static final int MIN_PITCH_FOR_X = -45;

        private static final int MAX_ROLL_FOR_X = 90;
        private static final int MIN_ROLL_FOR_X = 21;

        private static final int MAX_PITCH_FOR_Z = -5;
        private static final int MIN_PITCH_FOR_Z = -45;

        private static final int MAX_ROLL_FOR_Z = 20;
        private static final int MIN_ROLL_FOR_Z = 0;

        private static final int MAX_ROTATIONS_BACKLOG_SIZE = 10;

        private double m_TotalZ;
        private CGyroscopeSample m_pGyroSample;
        private double m_GyroPitch = -2000;
        private double m_InstantRotation;

        /**
         * Reads the outer m_GyroscopeReading array that onSensorChanged filled just before
         * calling. The event time is converted from nanoseconds to seconds, and the first reading
         * creates the window with its own time as the start.
         */
        public void onSensorDataChanged(long eventTimeInNanos) {
            double ts = eventTimeInNanos * NS2S;
            double lastX = m_GyroscopeReading[0];
            double lastY = m_GyroscopeReading[1];
            double lastZ = m_GyroscopeReading[2];

            if (m_pGyroSample == null)
                m_pGyroSample = new CGyroscopeSample(ts);

            m_pGyroSample.onNewReading(lastX, lastY, lastZ, ts);
        }

        CGyroscopeSample getLastSample() {
            return m_pGyroSample;
        }

        double getTotalHorizontalRotation() {
            return m_TotalHorizontalRotation;
        }

        /**
         * lastSampleTS is the accelerometer time in seconds. A window of 0.2 s or less keeps
         * accumulating across calls. Only a longer one is converted to a turn angle, added to the
         * total and reset, so its last reading seeds the next window. The running total is
         * returned either way.
         */
        double startNewSample(double lastSampleTS, CSpeedometer pSpeedometer) {
            // use last sample, measure rotations only at start of new samples
            if (m_pGyroSample == null) {
                m_pGyroSample = new CGyroscopeSample(lastSampleTS);
            } else if (m_pGyroSample.getDuration() > MAX_GYROSCOPE_SAMPLE_DURATION_SECONDS) {
                m_InstantRotation = calcHorizontalRotation(m_pGyroSample, pSpeedometer);
                m_TotalHorizontalRotation += m_InstantRotation;

                m_pGyroSample.reset();

                if (m_pRotationListener != null) {
                    // Posts only when the total has moved more than one degree from the value
                    // remembered at the last post attempt. For example, 0.02 rad is about 1.15°
                    // and posts, while 0.015 rad, about 0.86°, does not. The remembered value is
                    // updated even when the post is deferred.
                    double diffInRotation = Math.abs(m_TotalHorizontalRotation - m_PrevLastHorizontalRotationRate);

                    if (Math.toDegrees(diffInRotation) > 1 || m_bPostRotationWhenPossible) {
                        m_PrevLastHorizontalRotationRate = m_TotalHorizontalRotation;
                        if (!m_bPostPending) {
                            m_bPostRotationWhenPossible = false;
                            m_bPostPending = true;
                            // Copied into a final local because the total keeps changing on the
                            // sensor thread before the main thread runs the Runnable.
                            final double rot = m_TotalHorizontalRotation;
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if (m_pRotationListener != null)
                                        m_pRotationListener.onRotationChanged(rot, lastSampleTS);
                                    m_bPostPending = false;
                                }
                            });
                        } else {
                            m_bPostRotationWhenPossible = true;
                        }
                    }
                }
            }

            return m_TotalHorizontalRotation;
        }

        /**
         * Converts the window's mean angular rates into a rate about the vertical axis by dividing
         * one device axis by the sine or cosine of the stored tilt, then multiplies by the window
         * duration to get radians. For example, portrait at -30° tilt uses the cosine branch: a
         * mean Z of 0.1 over 0.25 s gives -0.1 / 0.866 × 0.25 ≈ -0.029 rad.
         */
        double calcHorizontalRotation(CGyroscopeSample pSample, CSpeedometer pSpeedometer) {
            double zAxisTurnRate = 0.0;
            // In landscape m_LastPitchRAD is the roll angle, and four tilt bands choose the axis.
            // Below -45° and above 45° use X with the sine, with X negated on the negative side;
            // between those bands, negated Z with the cosine is used.
            if (m_LastConfigurationOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (Math.toDegrees(m_LastPitchRAD) < MIN_PITCH_FOR_Z) {
                    zAxisTurnRate = -1 * pSample.getRawX() / Math.sin(Math.abs(m_LastPitchRAD));
                } else if (Math.toDegrees(m_LastPitchRAD) < 0) {
                    zAxisTurnRate = -1 * pSample.getRawZ() / Math.cos(Math.abs(m_LastPitchRAD));
                } else if (Math.toDegrees(m_LastPitchRAD) > 45) {
                    zAxisTurnRate = pSample.getRawX() / Math.sin(Math.abs(m_LastPitchRAD));
                } else {
                    zAxisTurnRate = -1 * pSample.getRawZ() / Math.cos(Math.abs(m_LastPitchRAD));
                }
            } else {
                // Portrait uses Y over the signed sine of the pitch below -45° and negated Z over
                // the cosine otherwise. Unlike the landscape branch, the angle is not made
                // absolute.
                if (Math.toDegrees(m_LastPitchRAD) < MIN_PITCH_FOR_Z)
                    zAxisTurnRate = pSample.getRawY() / Math.sin(m_LastPitchRAD);
                else
                    zAxisTurnRate = -1 * pSample.getRawZ() / Math.cos(m_LastPitchRAD);
            }
            return zAxisTurnRate * pSample.getDuration();
        }

        public double getInstantRotation() {
            return m_InstantRotation;
        }
    }


    /**
     * Averages accelerometer readings into windows of at least 0.1 s. It integrates a speed from
     * the change in mean acceleration between consecutive windows, projected with the window's
     * mean tilt.
     */
    public class CSpeedometer {
        private static final double MAX_ACCELEROMETER_SAMPLE_DURATION_SECONDS = 0.1;

        private double m_LastMeasuredSpeed;
        private double m_LastPostToSpeedListener;
        private boolean m_PostSpeedWhenPossible;
        private CAccelerometerSample  m_pLastAccelerometerSample;

        private double m_TotalDiffX;
        private double m_TotalDiffY;
        private double m_TotalDiffZ;
        private double m_AvgZ;
        private double m_AvgY;
        private double m_AvgX;
        private int m_DirectionMultiplier;

        public double getAvgY() {
            return m_AvgY;
        }

        public double getAvgX() {
            return m_AvgX;
        }

        public double getAvgZ() {
            return m_AvgZ;
        }

        private double m_LastZ;
        private double m_LastY;
        private double m_LastX;

        private double m_TotalDiffPitch;
        private double m_TotalDiffForce;

        private double m_MeasuredSpeed;

        private static final double CALIBRATION_BACKLOG_TIME_SPAN = 4;
        private static final double MIN_TOTAL_DIFFS_FOR_MOVEMENT = 1.2;
        /**
         * Pitch thresholds are in radians because they are compared with getRawPitch. 1° is about
         * 0.01745 rad and 0.25° about 0.00436 rad.
         */
        private final double MIN_PITCH_DIFF_TO_CALIBRATE = Math.toRadians(1);
        private final double MIN_PITCH_DIFF_FOR_MIDDLE_LEG = Math.toRadians(0.25);
        /**
         * Seconds the last calibration leg must span, from its first sample's start to its last
         * sample's end, before the first and last legs are compared.
         */
        private static final double MAX_TIME_SPAN_FOR_LAST_LEG = 1.5;
        /**
         * Seconds the first leg must span before a pitch step may open the middle leg. Once this
         * is exceeded, the oldest first-leg sample is also dropped on each steady addition.
         */
        private static final double MIN_TIME_SPAN_FOR_FIRST_LEG = 1;

        private ArrayList<CAccelerometerSample> m_pCalibrationSamples;
        private ArrayList<CAccelerometerSample> m_pCalibrationFirstLeg;
        private ArrayList<CAccelerometerSample> m_pCalibrationLastLeg;
        private ArrayList<CAccelerometerSample> m_pCalibrationMiddleLeg;

        private int m_DebugLevel = 0;
        private boolean m_bSpeedometerCalibrated;

        SelectedAxis m_SelectedAxis = SelectedAxis.none;
        private SelectedAxis m_IgnoredAxis = SelectedAxis.none;

        private boolean m_bHasPrevForce = false;

        /**
         * Takes the outer m_AccelerometerReading array and a nanosecond event time. Once the live
         * window spans 0.1 s, its means become the baseline for the next window's differences. The
         * first completed window only stores the baseline because the previous means are all zero,
         * the second sets m_bHasPrevForce, and integration starts with the third.
         */
        private void onNewReading(float[] readings, long eventTimeInNanos) {
            try {
                double lastX = readings[0];
                double lastY = readings[1];
                double lastZ = readings[2];

                double ts = eventTimeInNanos * NS2S;

                if (m_pLastAccelerometerSample == null)
                    m_pLastAccelerometerSample = new CAccelerometerSample(ts);

                m_pLastAccelerometerSample.onNewReading(lastX, lastY, lastZ, ts);

                if (m_pLastAccelerometerSample.getDuration() >= MAX_ACCELEROMETER_SAMPLE_DURATION_SECONDS) {
                    if (m_bHasPrevForce) {
                        // A copy is recorded and integrated so the reset below can reuse the live
                        // window without altering what was stored in m_pSamples.
                        CAccelerometerSample pSample = m_pLastAccelerometerSample.addToSamples();
                        applySample(pSample, true);
                        // Closing the gyroscope window here ties rotation updates to accelerometer
                        // window boundaries, using this window's end time.
                        g_pGyroscope.startNewSample(ts, this);
                    } else if (m_LastX != 0 || m_LastY != 0 || m_LastZ != 0) {
                        m_bHasPrevForce = true;
                    }

                    m_LastX = m_pLastAccelerometerSample.getRawX();
                    m_LastY = m_pLastAccelerometerSample.getRawY();
                    m_LastZ = m_pLastAccelerometerSample.getRawZ();
                    // The next window starts at this reading's time with this reading as its first
                    // entry, so consecutive windows share one reading.
                    m_pLastAccelerometerSample.reset(ts);
                }
            } catch (Exception lastEx) {
                lastEx.printStackTrace();
            }
        }

        /**
         * Differences are taken against m_LastX/Y/Z, which callers set to the previous window's
         * means; the current calibration averages are only copied into the sample for the log. The
         * projected change times the window duration is added to m_MeasuredSpeed, and the running
         * value is stored in the sample.
         */
        private void applySample(CAccelerometerSample pSample, boolean bPostToListener) {
            double speed = 0;
            pSample.m_DiffsForce = 0;
            pSample.m_DiffX = pSample.getRawX() - m_LastX;
            pSample.m_DiffY = pSample.getRawY() - m_LastY;
            pSample.m_DiffZ = pSample.getRawZ() - m_LastZ;
            pSample.m_AvX = m_AvgX;
            pSample.m_AvY = m_AvgY;
            pSample.m_AvZ = m_AvgZ;

            // Landscape uses the sample's mean roll in four bands. Beyond ±45° it takes Z with the
            // sine; inside that range it takes X with the cosine, with X negated for angles from
            // 0° to 45°.
            if (m_LastConfigurationOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (Math.toDegrees(pSample.getRawPitch()) < -45) {
                    speed += -1 * (pSample.getDiffZ() * Math.sin(Math.abs(pSample.getRawPitch())));
                } else if (Math.toDegrees(pSample.getRawPitch()) < 0) {
                    speed += pSample.getDiffX() * Math.cos(Math.abs(pSample.getRawPitch()));
                } else if (Math.toDegrees(pSample.getRawPitch()) > 45) {
                    speed += -1 * (pSample.getDiffZ() * Math.sin(Math.abs(pSample.getRawPitch())));
                } else {
                    speed += -1 * pSample.getDiffX() * Math.cos(Math.abs(pSample.getRawPitch()));
                }

            } else {
                // Portrait combines both axes. For example, at -60° pitch (sin 0.866, cos 0.5)
                // with DiffZ 0.2 and DiffY 0.1 the change is -0.173 + 0.05 = -0.123, and over 0.1
                // s the speed drops by about 0.0123.
                speed += -1 * pSample.getDiffZ() * Math.sin(Math.abs(pSample.getRawPitch()))
                        + pSample.getDiffY() * Math.cos(Math.abs(pSample.getRawPitch()));
            }

            m_MeasuredSpeed += (speed * pSample.getDuration());
            pSample.m_Speed = m_MeasuredSpeed;

            // GPS speed, accuracy and position are attached only for the saved log. Fields the
            // location lacks stay 0, and none of them affects the integrated speed.
            CLLocation pGPSLocation = EBLocationManager.getInstance().getCurrentLocation(true);
            if (pGPSLocation != null) {
                if (pGPSLocation.hasSpeed())
                    pSample.m_GPSSpeed = pGPSLocation.getSpeed();
                if (pGPSLocation.hasAccuracy())
                    pSample.m_GPSAccuracy = pGPSLocation.getAccuracy();

                pSample.m_Latitude = pGPSLocation.getLatitude();
                pSample.m_Longitude = pGPSLocation.getLongitude();
            }

            if (bPostToListener) {
                if (m_pSpeedListener != null) {
                    // 1/3.6 ≈ 0.278 is 1 km/h in m/s, so the listener hears about changes of more
                    // than 1 km/h since the last remembered value, or about a post deferred
                    // earlier. Replays from calibration pass bPostToListener false and never post.
                    if (Math.abs(m_MeasuredSpeed - m_LastMeasuredSpeed) > 1 / 3.6f || m_PostSpeedWhenPossible) {
                        m_LastMeasuredSpeed = m_MeasuredSpeed;
                        if (!m_bPostPending) {
                            m_PostSpeedWhenPossible = false;
                            m_LastPostToSpeedListener = pSample.m_LastTS;
                            m_bPostPending = true;
                            final double pSpeed = m_MeasuredSpeed;
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if (m_pSpeedListener != null) {
                                        // pSample is the copy kept in m_pSamples, which is not
                                        // reset afterwards, so its timestamp is still this
                                        // window's end when the Runnable runs.
                                        m_pSpeedListener.onSpeedChanged(pSpeed, pSample.m_LastTS);
                                    }
                                    m_bPostPending = false;
                                }
                            });
                        } else {
                            m_PostSpeedWhenPossible = true;
                        }
                    }
                }
            }

        }

        /**
         * Needs at least 20 samples. Base averages come from every sample except the last. Speed
         * restarts at 0 with sample 1 as the baseline, and samples from index 2 on are replayed
         * without posting. With exactly 20 samples, indexes 0 to 18 are averaged and 2 to 19 are
         * replayed. Fewer samples or a null list reset the selected axis instead.
         */
        private void applyCalibrationSamples() {
            if (m_pCalibrationSamples != null && m_pCalibrationSamples.size() >= 20) {
                double totalX = 0;
                double totalY = 0;
                double totalZ = 0;

                // Save base avg, that unit should measure when stabilized
                for (int cnt = 0; cnt < m_pCalibrationSamples.size() - 1; cnt++) {
                    CAccelerometerSample pSample = m_pCalibrationSamples.get(cnt);
                    totalX += pSample.getRawX();
                    totalY += pSample.getRawY();
                    totalZ += pSample.getRawZ();
                }

                m_AvgX = totalX / (m_pCalibrationSamples.size() - 1);
                m_AvgY = totalY / (m_pCalibrationSamples.size() - 1);
                m_AvgZ = totalZ / (m_pCalibrationSamples.size() - 1);

                // Apply calibration samples
                m_TotalDiffX = 0;
                m_TotalDiffY = 0;
                m_TotalDiffZ = 0;
                m_MeasuredSpeed = 0;

                m_LastX = m_pCalibrationSamples.get(1).getRawX();
                m_LastY = m_pCalibrationSamples.get(1).getRawY();
                m_LastZ = m_pCalibrationSamples.get(1).getRawZ();

                for (int cnt = 2; cnt < m_pCalibrationSamples.size(); cnt++) {
                    CAccelerometerSample pSample = m_pCalibrationSamples.get(cnt);
                    applySample(pSample, false);

                    m_LastX = pSample.getRawX();
                    m_LastY = pSample.getRawY();
                    m_LastZ = pSample.getRawZ();
                }

                // Set speedometer as calibrated
                m_bSpeedometerCalibrated = true;
            } else {
                m_SelectedAxis = SelectedAxis.none;
            }
        }

        /**
         * Splits the sample stream by pitch into a steady first leg, a middle leg and a steady
         * last leg, each holding copies so replays do not touch recorded samples. When the last
         * leg has more than one sample and spans 1.5 s, first and last legs whose mean pitches
         * differ by at least 1° trigger recalibration. The last leg then becomes the next first
         * leg.
         */
        private void addToDynamicCalibration(CAccelerometerSample pNewSample) {
            if (m_pCalibrationFirstLeg == null) {
                m_pCalibrationFirstLeg = new ArrayList<>();
                m_pCalibrationMiddleLeg = new ArrayList<>();
                m_pCalibrationLastLeg = new ArrayList<>();

                // The three lists are created before this recursion, so the recursive calls skip
                // this block and go straight to leg sorting. The stored calibration list is
                // dropped once it has been fed in.
                if (m_pCalibrationSamples != null && m_pCalibrationSamples.size() > 20 && m_bSpeedometerCalibrated) {
                    for (int cnt = 2; cnt < m_pCalibrationSamples.size() - 1; cnt++)
                        addToDynamicCalibration(m_pCalibrationSamples.get(cnt));
                    addToDynamicCalibration(m_pCalibrationSamples.get(m_pCalibrationSamples.size() - 1));

                    m_pCalibrationSamples = null;
                }
            }

            CAccelerometerSample pCalibrationSample = new CAccelerometerSample(pNewSample);
            if (m_pCalibrationLastLeg.size() == 0) {
                if (m_pCalibrationMiddleLeg.size() == 0) {
                    if (m_pCalibrationFirstLeg.size() == 0) {
                        m_pCalibrationFirstLeg.add(pCalibrationSample);
                    } else {
                        // A sample within 0.25° of the first leg's latest pitch extends that leg,
                        // and past 1 s from the leg's start the oldest entry is dropped, keeping a
                        // sliding window. A larger step opens the middle leg only after that 1 s;
                        // sooner, the first leg is emptied and the new sample is discarded.
                        double timeSpanFromFirstLegStart = pCalibrationSample.getLastTimestamp() - m_pCalibrationFirstLeg.get(0).getStartTimestamp();
                        if (Math.abs(pCalibrationSample.getRawPitch() - m_pCalibrationFirstLeg.get(m_pCalibrationFirstLeg.size() - 1).getRawPitch()) < MIN_PITCH_DIFF_FOR_MIDDLE_LEG) {
                            m_pCalibrationFirstLeg.add(pCalibrationSample);

                            if (timeSpanFromFirstLegStart > MIN_TIME_SPAN_FOR_FIRST_LEG) {
                                m_pCalibrationFirstLeg.remove(0);
                            }
                        } else if (timeSpanFromFirstLegStart > MIN_TIME_SPAN_FOR_FIRST_LEG) {
                            m_pCalibrationMiddleLeg.add(pCalibrationSample);
                        } else {
                            // time difference between first and last sample was not enough, first leg will start again
                            m_pCalibrationFirstLeg.clear();
                        }
                    }
                } else {
                    double timeSpanFromFirstLegStart = pCalibrationSample.getLastTimestamp() - m_pCalibrationMiddleLeg.get(0).getStartTimestamp();
                    // Inside the middle leg, a sample within 0.25° of the latest middle sample
                    // stays there, and a larger step starts the last leg.
                    if (Math.abs(pCalibrationSample.getRawPitch() - m_pCalibrationMiddleLeg.get(m_pCalibrationMiddleLeg.size() - 1).getRawPitch()) <= MIN_PITCH_DIFF_FOR_MIDDLE_LEG) {
                        m_pCalibrationMiddleLeg.add(pCalibrationSample);
                    } else {
                        m_pCalibrationLastLeg.add(pCalibrationSample);
                    }
                }
            } else {
                double timeSpanFromFirstLstLegStart = pCalibrationSample.getLastTimestamp() - m_pCalibrationLastLeg.get(0).getStartTimestamp();
                // A steady sample extends the last leg. A step moves the whole last leg plus the
                // new sample back into the middle leg, so the last leg restarts with the next
                // sample.
                if (Math.abs(pCalibrationSample.getRawPitch() - m_pCalibrationLastLeg.get(m_pCalibrationLastLeg.size() - 1).getRawPitch()) < MIN_PITCH_DIFF_FOR_MIDDLE_LEG) {
                    m_pCalibrationLastLeg.add(pCalibrationSample);
                } else {
                    for (int cnt = 0; cnt < m_pCalibrationLastLeg.size(); cnt++)
                        m_pCalibrationMiddleLeg.add(m_pCalibrationLastLeg.get(cnt));

                    m_pCalibrationMiddleLeg.add(pCalibrationSample);
                    m_pCalibrationLastLeg.clear();
                }
            }

            // Example: a first-leg mean pitch of -0.50 rad and a last-leg mean of -0.48 rad differ
            // by 0.02 rad, about 1.15°. Averages are then rebuilt from the last leg, speed
            // restarts at the first leg's final recorded speed, and the middle and last legs are
            // replayed without posting.
            if (m_pCalibrationLastLeg.size() > 1 && m_pCalibrationLastLeg.get(m_pCalibrationLastLeg.size() - 1).getLastTimestamp() - m_pCalibrationLastLeg.get(0).getStartTimestamp() >= MAX_TIME_SPAN_FOR_LAST_LEG) {
                double avgPitchForFirstLeg = 0;
                for (int cnt = 0; cnt < m_pCalibrationFirstLeg.size(); cnt++)
                    avgPitchForFirstLeg += m_pCalibrationFirstLeg.get(cnt).getRawPitch();

                double avgPitchForLastLeg = 0;
                for (int cnt = 0; cnt < m_pCalibrationLastLeg.size(); cnt++)
                    avgPitchForLastLeg += m_pCalibrationLastLeg.get(cnt).getRawPitch();

                if (Math.abs(avgPitchForFirstLeg / m_pCalibrationFirstLeg.size() - avgPitchForLastLeg / m_pCalibrationLastLeg.size()) >= MIN_PITCH_DIFF_TO_CALIBRATE) {
                    // We can start calibration, loop through samples and apply base average
                    double totalX = 0;
                    double totalY = 0;
                    double totalZ = 0;

                    for (int cnt = 0; cnt < m_pCalibrationLastLeg.size(); cnt++) {
                        CAccelerometerSample pSample = m_pCalibrationLastLeg.get(cnt);
                        totalX += pSample.getRawX();
                        totalY += pSample.getRawY();
                        totalZ += pSample.getRawZ();
                    }

                    // Apply calibration samples
                    m_AvgX = totalX  / m_pCalibrationLastLeg.size();
                    m_AvgY = totalY  / m_pCalibrationLastLeg.size();
                    m_AvgZ = totalZ  / m_pCalibrationLastLeg.size();


                    // Save calculated speed for first leg, same speed should remain for second leg unless it will rise during middle leg
                    m_MeasuredSpeed = m_pCalibrationFirstLeg.get(m_pCalibrationFirstLeg.size() - 1).getSpeed();
                    for (int cnt = 0; cnt < m_pCalibrationMiddleLeg.size(); cnt++)
                        applySample(m_pCalibrationMiddleLeg.get(cnt), false);

                    for (int cnt = 0; cnt < m_pCalibrationLastLeg.size(); cnt++)
                        applySample(m_pCalibrationLastLeg.get(cnt), false);
                }

                // The legs rotate whether or not calibration ran, so the next comparison starts
                // from this steady stretch.
                m_pCalibrationFirstLeg = m_pCalibrationLastLeg;
                m_pCalibrationMiddleLeg = new ArrayList<>();
                m_pCalibrationLastLeg = new ArrayList<>();
            }
        }

        /**
         * roll and pitch are in degrees, and only near-level roll (|roll| < 2) is classified.
         * Pitch below -45 is tall left, -45 up to -5 is flat left, above 45 is tall right, and 5
         * to 45 is flat right. Pitch from -5 up to just under 5, or any larger roll, gives
         * unKnown; for example, roll 1 with pitch 30 gives landscapeFlatRight.
         */
        DeviceOrientation getDeviceOrientation(CAccelerometerSample pSample, double roll, double pitch) {
            if (Math.abs(roll) < 2) {
                if (pitch < -45)
                    return DeviceOrientation.landscapTallLeft;
                else if (pitch < -5)
                    return DeviceOrientation.landscapeFlatLeft;
                else if (pitch > 45)
                    return DeviceOrientation.landscapTallRight;
                else if (pitch >= 5)
                    return DeviceOrientation.landscapeFlatRight;
            }

            return DeviceOrientation.unKnown;
        }
    }

    // endregion

    private final double S2NS = 1000000000;
    /**
     * Converts SensorEvent nanosecond timestamps to seconds. It reads S2NS, which is declared
     * first and is therefore already set.
     */
    private final double NS2S = 1 / S2NS;

    /**
     * Latest raw readings, overwritten by each event. The speedometer and gyroscope read them
     * during the same callback, before the next event replaces them.
     */
    private final float[] m_AccelerometerReading = new float[3];
    private final float[] m_GyroscopeReading = new float[3];

    private final float[] m_RotationMatrix = new float[9];
    private final float[] m_OrientationRadians = new float[3];

    private CGyroscope g_pGyroscope;
    private CSpeedometer g_pSpeedometer;

    private SensorManager m_pSensorManager;

    /**
     * Copies of each integrated accelerometer window, added by addToSamples. The list grows by one
     * entry per window until stop writes it out and clears it.
     */
    ArrayList<CAccelerometerSample> m_pSamples;
    int prevSamplesCount;
    int samplesCount;
    private int m_DebugLevel;
    private boolean m_bEnableDebugLog;
    private String TAG = "CMotionSensorsInterface";


    /**
     * Listeners may be replaced or cleared at any time. Queued Runnables check for null when they
     * run, so clearing a listener drops posts already in the queue.
     */
    public void setAzimuthListener(IAzimuthChangedListener pListener) {
        m_pAzimuthListener = pListener;
    }

    public void setSpeedListener(ISpeedChangedListener pListener) {
        m_pSpeedListener = pListener;
    }

    public void setRotationListener(IRotationChangedListener pListener) {
        m_pRotationListener = pListener;
    }

    /**
     * Captures the current configuration orientation, registers the accelerometer and starts fused
     * orientation. Only when bEnableDebug is true does it create the gyroscope and speedometer and
     * register the gyroscope; without them, accelerometer readings are copied but not processed.
     * Any exception ends start silently, so later steps may not have run.
     */
    public void start(boolean bEnableDebug) {
        try {
            m_LastConfigurationOrientation = m_pContext.getResources().getConfiguration().orientation;

            m_TotalAzimuth = 0;
            m_pBearingsSamples = new ArrayList<>();

            m_pSensorManager = (SensorManager) m_pContext.getSystemService(Context.SENSOR_SERVICE);

            Sensor rotationVectorSensor = m_pSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (rotationVectorSensor != null) {
                m_pSensorManager.registerListener(this, rotationVectorSensor, SensorManager.SENSOR_DELAY_UI, SensorManager.SENSOR_DELAY_UI);
            }
            startOrientationProviderListener();

            if (bEnableDebug) {
                g_pGyroscope = new CGyroscope();
                g_pSpeedometer = new CSpeedometer();

                Sensor gyroscopeSensor = m_pSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
                if (gyroscopeSensor != null) {
                    m_pSensorManager.registerListener(this, gyroscopeSensor, SensorManager.SENSOR_DELAY_UI, SensorManager.SENSOR_DELAY_UI);
                }
            }

            if (CWhereBusApp.DebugMode() || m_DebugLevel > 0)
                Log.d(TAG, String.format(Locale.US, "CGeomagneticSensorInterface started"));
        } catch (Exception lastEx) {

        }
    }

    /**
     * Removing updates and nulling the client makes the next startOrientationProviderListener
     * build a new client and listener. The executor is shut down and dropped so a fresh one is
     * made next time.
     */
    public void stopOrientationProviderListener() {
        if (m_pOrientationClient != null && m_pDeviceOrientationListener != null) {
            m_pOrientationClient.removeOrientationUpdates(m_pDeviceOrientationListener);
            m_pOrientationClient = null;
        }
        if (m_pOrientationExecutor != null) {
            m_pOrientationExecutor.shutdown();
            m_pOrientationExecutor = null;
        }

    }

    /**
     * The client and listener are built only when no client exists. A second call without stopping
     * re-requests updates with the same listener and executor.
     */
    public void startOrientationProviderListener() {

        // Register listener
        if (m_pOrientationClient == null) {
            m_pOrientationClient = LocationServices.getFusedOrientationProviderClient(m_pContext);

            m_pDeviceOrientationListener = new DeviceOrientationListener() {
                @Override
                public void onDeviceOrientationChanged(com.google.android.gms.location.DeviceOrientation deviceOrientation) {
                    // Fresh arrays are made per callback because callbacks run on the orientation
                    // executor thread. The attitude vector becomes a rotation matrix, and
                    // getOrientation fills azimuth, pitch and roll in radians at indexes 0, 1 and
                    // 2.
                    float[] rotationMatrix = new float[9];
                    float[] rotationAngles = new float[3];
                    SensorManager.getRotationMatrixFromVector(rotationMatrix, deviceOrientation.getAttitude());
                    SensorManager.getOrientation(rotationMatrix, rotationAngles);

                    if (m_LastConfigurationOrientation == Configuration.ORIENTATION_LANDSCAPE)
                        m_LastPitchRAD = rotationAngles[2];
                    else
                        m_LastPitchRAD = rotationAngles[1];

                    m_CurrentAzimuth = deviceOrientation.getHeadingDegrees();

                    m_ConservativeHeadingErrorDegrees = deviceOrientation.getConservativeHeadingErrorDegrees();
                    m_HeadingErrorDegrees = deviceOrientation.getHeadingErrorDegrees();

                    if (m_pAzimuthListener != null) {
                        // Compares whole degrees, so 12.9 to 13.1 posts while 12.1 to 12.9 does
                        // not. m_LastAzimuth is updated even when the post is deferred, and the
                        // deferred flag forces the next callback to post the newer value.
                        if ((int) m_CurrentAzimuth != (int) m_LastAzimuth || m_bPostAzimuthWhenPossible) {
                            m_LastAzimuth = m_CurrentAzimuth;

                            if (!m_bPostPending) {
                                m_bPostAzimuthWhenPossible = false;
                                m_bPostPending = true;
                                final float azimuth = m_LastAzimuth;
                                final long lastTS = deviceOrientation.getElapsedRealtimeNs();

                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (m_pAzimuthListener != null) {
                                            m_pAzimuthListener.onAzimuthChanged(azimuth, lastTS);
                                        }
                                        m_bPostPending = false;
                                    }
                                });
                            } else {
                                m_bPostAzimuthWhenPossible = true;
                            }
                        }
                    }
                }
            };
        }

        // DeviceOrientationRequest.Builder takes the sampling period in microseconds, so 20000
        // asks for updates about every 20 ms.
        DeviceOrientationRequest orientationRequest =
                new DeviceOrientationRequest.Builder(
                        20000L).
                        build();


        // A single-thread executor is made when none is running, and orientation callbacks run
        // on it rather than on the main thread. It is shut down when updates are stopped.
        if (m_pOrientationExecutor == null)
            m_pOrientationExecutor = Executors.newSingleThreadExecutor();
        ExecutorService executor = m_pOrientationExecutor;
        Task<Void> task = m_pOrientationClient.requestOrientationUpdates(
                orientationRequest,
                executor,
                m_pDeviceOrientationListener);

        // Success and failure of the request are only logged, in debug mode. A failed request
        // leaves azimuth and tilt at their last values.
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void unused) {
                if (CWhereBusApp.DebugMode())
                    Log.d(TAG, "fused orientation requested completed");
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception lastEx) {
                if (CWhereBusApp.DebugMode())
                    Log.d(TAG, String.format(Locale.US, "fused orientation requested failed: %s\n", lastEx.getMessage()));
            }
        });
    }

    /**
     * Returns the heading stored at the last whole-degree change. It can lag the newest fused
     * heading while the whole-degree value is unchanged.
     */
    public float getAzimuth() {
        return m_LastAzimuth;
    }

    /**
     * Listeners are cleared before unregistering, so Runnables already queued find null and skip
     * their calls. unregisterListener(this) removes the accelerometer and any gyroscope
     * registration. The gyroscope and speedometer objects and their totals stay as they were.
     */
    public void stop() {
        if (CWhereBusApp.DebugMode() || m_DebugLevel > 0)
            Log.d(TAG, String.format(Locale.US, "CGeomagneticSensorInterface stopped"));

        m_pAzimuthListener = null;
        m_pRotationListener = null;
        m_pSpeedListener = null;

        try {
            if (m_pSensorManager != null)
                m_pSensorManager.unregisterListener(this);

            stopOrientationProviderListener();
        } catch (Exception lastEx) {

        }

        if (m_pSamples != null && m_pSamples.size() > 0)
            saveSamples();
    }

    /**
     * File names use the day of month, hour, minute and second from the deprecated Date getters;
     * for example, the 7th at 09:05:03 gives accelerations-07_09_05_03.txt. The text file goes to
     * the public Documents folder, replacing a same-named file, and the JSON copy goes through
     * CDictionary.saveToFile. The list is set to null even when writing fails.
     */
    private void saveSamples() {
        try {
            if (m_pSamples.size() > 0) {
                Date now = new Date();
                String testFile = String.format(Locale.US, "accelerations-%02d_%02d_%02d_%02d.txt", now.getDate(), now.getHours(), now.getMinutes(), now.getSeconds());

                File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
                File txtFile = new File(root, testFile);
                txtFile.delete();

                FileWriter txtTestWriter = new FileWriter(txtFile);

                CDictionary pJsonFile = new CDictionary();
                JSONArray pSamples = new JSONArray();

                for (int cnt = 0; cnt < m_pSamples.size(); cnt++) {
                    CDictionary pJson = new CDictionary();
                    CAccelerometerSample pSample = m_pSamples.get(cnt);

                    pJson.put("duration", pSample.getDuration());
                    pJson.put("rotation", pSample.getRotation());
                    pJson.put("instantRotation", pSample.getInstantRotation());
                    pJson.put("heading", pSample.getCurrentHeading());
                    pJson.put("headingError1", pSample.getSampleHeadingErrorDegrees());
                    pJson.put("headingError2", pSample.getSampleConservativeHeadingErrorDegrees());
                    pJson.put("lat", pSample.getLatitude());
                    pJson.put("lng", pSample.getLongitude());
                    pJson.put("TS", pSample.getLastTimestamp());

                    pSamples.put(pJson);
                    // One line per sample, in this order: configuration orientation, mean axes,
                    // DF, duration, mean tilt, rotation in radians and degrees, speed, the three
                    // differences, position, GPS accuracy and GPS speed.
                    txtTestWriter.write(String.format(Locale.US, "O %d X %f Y %f Z %f DF %f T %f Pitch %f HR %f %f speed %f DX %f DY %f DZ %f LAT %f LNG %f ACC %f GPSSpeed %f\n",
                            m_LastConfigurationOrientation, pSample.getRawX(), pSample.getRawY(), pSample.getRawZ(), pSample.m_DiffsForce, pSample.getDuration(), pSample.getRawPitch(), pSample.getRotation(), Math.toDegrees(pSample.getRotation()), pSample.getSpeed(), pSample.getDiffX(), pSample.getDiffY(), pSample.getDiffZ(), pSample.getLatitude(), pSample.getLongitude(), pSample.getGPSAccuracy(), pSample.getGPSSpeed()));
                }

                txtTestWriter.close();

                pJsonFile.put("samples", pSamples);
                pJsonFile.saveToFile(m_pContext, String.format(Locale.US, "rotations-%02d_%02d_%02d_%02d.json", now.getDate(), now.getHours(), now.getMinutes(), now.getSeconds()));
            }
        } catch (Exception saveEx) {
            saveEx.printStackTrace();
        }
        m_pSamples = null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        try {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                System.arraycopy(event.values, 0, m_AccelerometerReading, 0, m_AccelerometerReading.length);

                if (g_pSpeedometer != null)
                    g_pSpeedometer.onNewReading(m_AccelerometerReading, event.timestamp);
            } else if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
                System.arraycopy(event.values, 0, m_GyroscopeReading, 0, m_GyroscopeReading.length);
                if (g_pGyroscope != null)
                    g_pGyroscope.onSensorDataChanged(event.timestamp);
            }
        } catch (Exception lastEx) {
            lastEx.printStackTrace();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Takes the signed difference from CVoiceDirectionsHandler.calcBearingDiff, classifies its
     * sign and compares it with the earlier direction.
     */
    public static boolean bearingHasSameTurnDirection(CVoiceDirectionsHandler.TTurnDirection lastTurnDirection, int lastBearing, int newBearing) {
        CVoiceDirectionsHandler.TTurnDirection newTurnDirection = getTurnDirection(CVoiceDirectionsHandler.calcBearingDiff(lastBearing, newBearing, CVoiceDirectionsHandler.TTurnDirection.turnDirectionUnKnown));
        return lastTurnDirection == newTurnDirection;
    }

    /**
     * Only the sign matters: -15 gives left, 15 gives right, and 0 gives unknown.
     */
    public static CVoiceDirectionsHandler.TTurnDirection getTurnDirection(int bearingDiff) {
        if (bearingDiff < 0) {
            return CVoiceDirectionsHandler.TTurnDirection.turnDirectionLeft;
        } else {
            if (bearingDiff > 0) {
                return CVoiceDirectionsHandler.TTurnDirection.turnDirectionRight;
            }

            return CVoiceDirectionsHandler.TTurnDirection.turnDirectionUnKnown;
        }
    }

    /**
     * One averaging window of accelerometer readings. Each reading also adds the shared tilt and
     * heading to running sums and captures the latest rotation and heading errors. The public
     * fields are filled by applySample and the location lookup for the log.
     */
    public class CAccelerometerSample {
        private double m_StartTS;
        private double m_LastTS;
        double m_TotalX;
        double m_TotalY;
        double m_TotalZ;
        int m_Count;
        double m_LastX;
        double m_LastY;
        double m_LastZ;

        public double m_Speed;
        public double m_DiffsForce;
        public double m_GPSSpeed;
        public double m_Latitude;
        public double m_Longitude;
        public float m_GPSAccuracy;
        public double m_DiffX;
        public double m_DiffY;
        public double m_DiffZ;
        public double m_AvX;
        public double m_AvY;
        public double m_AvZ;
        private float m_TotalPitch;
        private double m_Rotation;
        public double m_InstantRotation;
        private float m_SampleHeading;
        private float m_SampleHeadingErrorDegrees;
        private float m_SampleConservativeHeadingErrorDegrees;

        public float getSampleHeadingErrorDegrees() {
            return m_SampleHeadingErrorDegrees;
        }

        public float getSampleConservativeHeadingErrorDegrees() {
            return m_SampleConservativeHeadingErrorDegrees;
        }

        CAccelerometerSample(double startTS) {
            m_StartTS = startTS;
        }

        public float getGPSAccuracy() {
            return m_GPSAccuracy;
        }

        public double getLatitude() {
            return m_Latitude;
        }

        public double getLongitude() {
            return m_Longitude;
        }

        /**
         * Copies every field so a recorded snapshot is unaffected when the live window is reset or
         * keeps accumulating.
         */
        CAccelerometerSample(CAccelerometerSample pSourceSample) {
            m_StartTS = pSourceSample.m_StartTS;
            m_LastTS = pSourceSample.m_LastTS;
            m_TotalX = pSourceSample.m_TotalX;
            m_TotalY = pSourceSample.m_TotalY;
            m_TotalZ = pSourceSample.m_TotalZ;
            m_Count = pSourceSample.m_Count;

            m_LastX = pSourceSample.m_LastX;
            m_LastY = pSourceSample.m_LastY;
            m_LastZ = pSourceSample.m_LastZ;

            m_Speed = pSourceSample.m_Speed;
            m_DiffsForce = pSourceSample.m_DiffsForce;
            m_GPSSpeed = pSourceSample.m_GPSSpeed;

            m_Latitude = pSourceSample.m_Latitude;
            m_Longitude = pSourceSample.m_Longitude;
            m_GPSAccuracy = pSourceSample.m_GPSAccuracy;
            m_DiffX = pSourceSample.m_DiffX;
            m_DiffY = pSourceSample.m_DiffY;
            m_DiffZ = pSourceSample.m_DiffZ;
            m_AvX = pSourceSample.m_AvX;
            m_AvY = pSourceSample.m_AvY;
            m_AvZ = pSourceSample.m_AvZ;

            m_TotalPitch = pSourceSample.m_TotalPitch;
            m_Rotation = pSourceSample.m_Rotation;
            m_InstantRotation = pSourceSample.m_InstantRotation;

            m_SampleHeading = pSourceSample.m_SampleHeading;
            m_SampleHeadingErrorDegrees = pSourceSample.m_SampleHeadingErrorDegrees;
            m_SampleConservativeHeadingErrorDegrees = pSourceSample.m_SampleConservativeHeadingErrorDegrees;
        }

        /**
         * Means over m_Count readings. With no readings yet, 0/0 in double arithmetic gives NaN.
         */
        public double getRawX() {
            return m_TotalX / m_Count;
        }

        public double getRawY() {
            return m_TotalY / m_Count;
        }

        public double getRawZ() {
            return m_TotalZ / m_Count;
        }

        public double getRawPitch() {
            return m_TotalPitch / m_Count;
        }

        public double getRawHeading() {
            return m_SampleHeading;
        }

        public double getRotation() {
            return m_Rotation;
        }

        /**
         * Tilt and heading are summed for averaging, while rotation, instant rotation and heading
         * errors keep only the latest value. g_pGyroscope must exist; start creates it together
         * with the speedometer that drives this method.
         */
        public void onNewReading(double lastX, double lastY, double lastZ, double lastTS) {
            m_LastTS = lastTS;
            m_Count++;
            m_TotalX += lastX;
            m_TotalY += lastY;
            m_TotalZ += lastZ;
            m_TotalPitch += m_LastPitchRAD;

            m_LastX = lastX;
            m_LastY = lastY;
            m_LastZ = lastZ;

            m_Rotation = g_pGyroscope.getTotalHorizontalRotation();
            m_InstantRotation = g_pGyroscope.getInstantRotation();

            m_SampleHeading += m_CurrentAzimuth;
            m_SampleHeadingErrorDegrees = m_HeadingErrorDegrees;
            m_SampleConservativeHeadingErrorDegrees = m_ConservativeHeadingErrorDegrees;
        }

        public double getDuration() {
            return m_LastTS - m_StartTS;
        }

        public int getCount() {
            return m_Count;
        }

        /**
         * Starts the next window at lastTimestamp with the last reading as its only entry; for
         * example, after X readings 1, 2, 3 the X total becomes 3 with a count of 1. Tilt and
         * heading sums restart from the current shared values.
         */
        public void reset(double lastTimestamp) {
            m_StartTS = lastTimestamp;
            m_LastTS = lastTimestamp;
            m_Count = 1;
            m_TotalX = m_LastX;
            m_TotalY = m_LastY;
            m_TotalZ = m_LastZ;
            m_TotalPitch = m_LastPitchRAD;
            m_SampleHeading = m_CurrentAzimuth;
        }

        /**
         * Magnitude of the mean vector; for example, means (0, 0, 9.81) give 9.81.
         */
        double getRawForce() {
            return Math.sqrt(Math.pow(getRawX(), 2) + Math.pow(getRawY(), 2) + Math.pow(getRawZ(), 2));
        }

        /**
         * Creates the outer m_pSamples list on first use and appends a copy. It returns that copy
         * so the caller integrates the stored snapshot.
         */
        public CAccelerometerSample addToSamples() {
            if (m_pSamples == null)
                m_pSamples = new ArrayList<>();

            CAccelerometerSample pNewSample = new CAccelerometerSample(this);
            m_pSamples.add(pNewSample);
            return pNewSample;
        }

        public double getLastTimestamp() {
            return m_LastTS;
        }

        public double getStartTimestamp() {
            return m_StartTS;
        }

        public double getSpeed() {
            return m_Speed;
        }

        public double getDiffX() {
            return m_DiffX;
        }

        public double getDiffY() {
            return m_DiffY;
        }

        public double getDiffZ() {
            return m_DiffZ;
        }

        public double getAvgX() {
            return m_AvX;
        }

        public double getAvgY() {
            return m_AvY;
        }

        public double getAvgZ() {
            return m_AvZ;
        }

        public double getGPSSpeed() {
            return m_GPSSpeed;
        }

        public double getInstantRotation() {
            return m_InstantRotation;
        }

        /**
         * Mean of the headings summed since the last reset, in degrees.
         */
        public float getCurrentHeading() {
            return m_SampleHeading/m_Count;
        }
    }


    /**
     * One averaging window of gyroscope rates, closed and reset by CGyroscope.startNewSample.
     */
    public class CGyroscopeSample {
        private double m_StartTS;

        private double m_LastTS;
        double m_TotalX;
        int m_Count;
        double m_TotalY;
        double m_TotalZ;

        double m_LastX;
        double m_LastY;
        double m_LastZ;

        public double getRawX() {
            return m_TotalX / m_Count;
        }

        public double getRawY() {
            return m_TotalY / m_Count;
        }

        public double getRawZ() {
            return m_TotalZ / m_Count;
        }

        /**
         * Until the first accepted reading, m_LastTS is 0, so getDuration is negative and
         * startNewSample will not close the window.
         */
        public CGyroscopeSample(double startTS) {
            m_StartTS = startTS;
            m_Count = 0;
            m_TotalX = 0;
            m_TotalY = 0;
            m_TotalZ = 0;
        }

        /**
         * Readings with magnitude below 1e-5 are ignored entirely, so they neither count in the
         * averages nor extend the window's duration.
         */
        public void onNewReading(double lastX, double lastY, double lastZ, double lastTS) {
            double sqrt = Math.sqrt(lastX*lastX + lastY*lastY + lastZ*lastZ);
            if (sqrt < 0.00001)
                return;

            m_LastTS = lastTS;
            m_Count++;
            m_TotalX += lastX;
            m_TotalY += lastY;
            m_TotalZ += lastZ;

            m_LastX = lastX;
            m_LastY = lastY;
            m_LastZ = lastZ;
        }

        public double getDuration() {
            return m_LastTS - m_StartTS;
        }

        public int getCount() {
            return m_Count;
        }

        /**
         * Restarts from the last accepted reading: the new window begins at its time and holds it
         * as the single entry.
         */
        public void reset() {
            m_StartTS = m_LastTS;
            m_Count = 1;
            m_TotalX = m_LastX;
            m_TotalY = m_LastY;
            m_TotalZ = m_LastZ;
        }
    }

    /**
     * Recreated empty on each start.
     */
    private ArrayList<Float> m_pBearingsSamples;
    private float m_AvgAzimuth;


}
