/*
 * Builds a record from a decoded message map by reading three long values stored under field keys
 * 1, 2 and 3. The FACTORY decoder gives the protocol layer a way to create instances from a map
 * without calling the constructor directly.
 */
package com.mirora.location;

import com.mapengine.core.error.LoadException;
import com.mirora.protocol.Message2;
import com.mirora.protocol.codec.MapValue;

public class LocationRecord extends Message2 {

    public static final double MICROS_PER_UNIT = 1000000.0;
    
    public static Message2.Decoder<LocationRecord> FACTORY = new Message2.Decoder<LocationRecord>() {
        @Override
        public LocationRecord decode(MapValue map) throws LoadException {
            return new LocationRecord(map);
        }
    };
    
    public static final byte FIELD_ONE = 1;
    public static final byte FIELD_TWO = 2;
    public static final byte FIELD_THREE = 3;

    private long valueOne;
    private long valueTwo;
    private long valueThree;
    
    public long getValueOne() {
        return valueOne;
    }

    public long getValueTwo() {
        return valueTwo;
    }

    /**
     * The stored long is widened to float here, which is exact only for magnitudes up to 2^24.
     */
    public float getValueThree() {
        return valueThree;
    }

    public LocationRecord(MapValue map) throws LoadException {
        super(map);
        // With a null map, the three values keep their default of 0.
        if (map==null) return;
        valueOne = map.getLong(FIELD_ONE);
        valueTwo = map.getLong(FIELD_TWO);
        valueThree = map.getLong(FIELD_THREE);
    }
}
