/*
 * Turns raw sensor readings for one region of a trail into counted spike levels.
 * calcSpikesForEvent follows each axis through two caller-owned arrays: MinMaxArray holds the last
 * confirmed turning point and buffer holds the running extreme of the current rise or fall. When
 * an axis changes direction, the swing between those two values goes to addSpike. addSpike turns
 * it into a high-resolution level and updates the spike count and the maximum level. The caller
 * must pass the same arrays on every event of a region so that turning points carry over.
 */
package il.co.ralvirex.WhereBus.general;

import android.hardware.SensorEvent;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;

import java.util.Date;

public class CSpixeRegion {
    private static final String TAG = "CSpixeService";
    private static final float G = 9.81F;
    
    private final Integer m_LowResLevelsCount;
    private final Integer m_HighResLevelsCount;
    
    public final CTrailcorderFIX.Cmessage_GetInterStopsBumpsResponse m_pSegmentInfo;
    
    public double m_StepSize;
    public double m_MaxGDiff;
    public final int m_IndexOnTrail;
    
    public boolean m_bStartSegmentMarker;
    public boolean m_bEndSegmentMarker;
    public int m_totalSpikesCount;
    public final Date m_pRegionTime;
    
    private double m_MaxHighResSpixeLevel;
    
    public CSpixeRegion (CTrailcorderFIX.Cmessage_GetSpixeParamsResponse.Cgroup_RegionParams RP, CTrailcorderFIX.Cmessage_GetInterStopsBumpsResponse i_pSegmentInfo, int indexOnTrail)
    {
        m_HighResLevelsCount = RP.getSpixeMaxHighResLevels();
        m_LowResLevelsCount = RP.getSpixeMaxLowResLevels();
        m_MaxGDiff = RP.getSpixeMaxGSpike();
        // Width of one high-resolution level in multiples of G; for example a max spike of 2.0
        // over 10 levels gives 0.2 per level.
        m_StepSize = m_MaxGDiff / m_HighResLevelsCount;
        m_IndexOnTrail = indexOnTrail;
        m_totalSpikesCount = 0;
        m_MaxHighResSpixeLevel = 0;
        m_pSegmentInfo = i_pSegmentInfo;
        m_pRegionTime = new Date();
    }

    public double addSpike(float maxValue, float minValue)
    {
        double spixeLevel;
        
        // The absolute swing is converted to multiples of G and then to levels, so argument order
        // does not matter; for example 12.81 and 3.0 give 9.81, which is 1.0 G and 5.0 levels at a
        // 0.2 step.
        spixeLevel = Math.abs(maxValue - minValue) / G / m_StepSize;

        // Only a nonzero swing counts, so equal max and min give level 0 and leave the count
        // unchanged.
        if (spixeLevel > 0)
            m_totalSpikesCount++;

        if (spixeLevel > m_MaxHighResSpixeLevel)
            m_MaxHighResSpixeLevel = spixeLevel;

        return spixeLevel;
    }

    public double getMaxHighResSpixeLevel()
    {
        return m_MaxHighResSpixeLevel;
    }

    public int getMaxLowResSpixeLevel()
    {
        return spixeLevelToLowerRes(m_MaxHighResSpixeLevel);
    }

    public int spixeLevelToLowerRes(double _spixeLevel)
    {
        // Rescales a high-res level and floors it; for example level 5.0 with 4 low-res and 10
        // high-res levels gives floor(20 / 10) = 2.
        return (int) Math.floor((_spixeLevel * m_LowResLevelsCount) / m_HighResLevelsCount);
    }
    
    public double calcSpikesForEvent(SensorEvent event, Float[] MinMaxArray, Float[] buffer)
    {
        double addedSpike;
        // A result of -1 tells the caller that no swing was completed on this event.
        double maxSpike = -1;

        for (int i = 0; i < MinMaxArray.length; i++) {
            // The first reading on an axis seeds both the turning point and the running extreme.
            if (MinMaxArray[i] == null) {
                MinMaxArray[i] = event.values[i];
                buffer[i] = event.values[i];
            } else if (event.values[i] < buffer[i] && buffer[i] <= MinMaxArray[i]) {
                buffer[i] = event.values[i];
            } else if (event.values[i] > buffer[i] && buffer[i] >= MinMaxArray[i]) {
                buffer[i] = event.values[i];
            } else if (event.values[i] > buffer[i] && buffer[i] < MinMaxArray[i]) {

                // Rising after a fall makes buffer a trough: the swing from the last turning point
                // is scored, and the trough becomes the new turning point.
                addedSpike = addSpike(buffer[i], MinMaxArray[i]);
                maxSpike = Math.max(addedSpike, maxSpike);
                MinMaxArray[i] = buffer[i];
                buffer[i] = event.values[i];

            } else if (event.values[i] < buffer[i] && buffer[i] > MinMaxArray[i]) {
                // Falling after a rise makes buffer a peak, which is scored and stored in the same
                // way.
                addedSpike = addSpike(MinMaxArray[i], buffer[i]);
                maxSpike = Math.max(addedSpike, maxSpike);
                MinMaxArray[i] = buffer[i];
                buffer[i] = event.values[i];

            }
        }

        return maxSpike;
    }
}
