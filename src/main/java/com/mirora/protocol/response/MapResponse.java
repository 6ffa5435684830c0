/*
 * Parses a counted table of region records into a map from a numeric key to a RegionVersion built
 * from the record's range text and version. Each record is twelve bytes: a 16-bit key, five range
 * fields read as byte, byte, short, byte, byte, then a 32-bit version.
 */
package com.mirora.protocol.response;

import com.mirora.map.CityDatabase.GeoRange;
import com.mirora.protocol.RegionVersionRequest;
import com.mirora.util.ByteReader;

import java.io.IOException;
import java.util.HashMap;

public class MapResponse extends Response {
	private HashMap<Integer, RegionVersionRequest.RegionVersion> entries;

	public MapResponse(int burst) {
	}

	@Override
	public void parse(ByteReader in) throws IOException {
		int count = in.readUnsignedShort();
		// Two bytes follow the count before the first record, and they are not used.
		in.skip(2);
		entries = new HashMap<Integer, RegionVersionRequest.RegionVersion>(count);
		for (int i=0; i < count; i++) {
			int key = in.readUnsignedShort();
			// 0xFFFD is the unsigned reading of the 16-bit pattern for -3, so that key is stored
			// as -3.
			if (key == 0xFFFD) {
				key = -3;
			}
			
			int minLat = in.readUnsignedByte();
			int minLon = in.readUnsignedByte();
			int maxLat = in.readUnsignedShort();
			int maxLon = in.readUnsignedByte();
			int maxLonHim = in.readUnsignedByte();
			GeoRange range = new GeoRange(minLat, minLon, maxLat, maxLon, maxLonHim);
			
			int version = in.readInt();
			RegionVersionRequest.RegionVersion value = new RegionVersionRequest.RegionVersion(range.toString(), version);
			entries.put(key, value);
		}
	}

	public HashMap<Integer, RegionVersionRequest.RegionVersion> getEntries() {
		return entries;
	}
}
