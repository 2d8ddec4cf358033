/*
 * Names the kinds of drive and parses a comma-separated list of them into an immutable set.
 */
package com.jalvelio.disk;

import com.google.common.base.Splitter;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public enum DriveType {
    Fixed,
    Remote,
    RamDisk,
    Removable,    
    CDROM,
    Unknown;

	public static Set<DriveType> parseDriveTypes(String commaSeparatedList) {
		// Fixed is always in the result, so an empty or unrecognised list yields just {Fixed}.
		Set<DriveType> set = EnumSet.of(Fixed);
		Map<String, DriveType> map = getDriveTypeLookupMap();
		// Tokens are trimmed, empty ones dropped, and case ignored: " remote,,cdrom, foo" gives
		// {Fixed, Remote, CDROM}, because unknown names are skipped. "ALL" anywhere in the list
		// returns every type at once.
		for(String type : Splitter.on(",").omitEmptyStrings().trimResults().split(commaSeparatedList)) {
			String safeType = type.toUpperCase(Locale.ENGLISH);			
			if("ALL".equals(safeType)) {
				return Sets.immutableEnumSet(Arrays.asList(DriveType.values()));
			} else {
				if(map.containsKey(safeType)) {
					set.add(map.get(safeType));
				}
			}
		}
		return Sets.immutableEnumSet(set);
	}

	private static Map<String, DriveType> getDriveTypeLookupMap() {
		Map<String, DriveType> map = Maps.newHashMap();
		for(DriveType driveType : DriveType.values()) {
			map.put(driveType.name().toUpperCase(Locale.ENGLISH), driveType);
		}		
		return map;		
	}
}
