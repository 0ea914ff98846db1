/*
 * Static helpers that read tags through TagParser and turn them into display and behaviour
 * settings for tours, stops and site maps: a color, boolean flags and map corner coordinates.
 * Stop-level lookups ask Datastore for the tours that contain a stop, and the shared currentTour,
 * when set and among those tours, decides the color. The beacon path chains getBeaconIds,
 * getBeacon and createStopToBeaconMap: ids come from a JSON listing, each version is loaded and
 * kept only if its proximity UUID has the 8-4-4-4-12 hex form, and the kept beacons are indexed by
 * every stop they name.
 */
package com.brisalio.acoustiguidemobile.data;

import android.graphics.Color;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.SiteMap;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.component.GeoUtil;
import com.brisalio.util.Debug;
import com.brisalio.util.TagParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONException;
import org.json.JSONObject;

public class TourData {
    /**
     * Process-wide mutable selection; null means no tour is current, and tourColorByStop reads it
     * to break ties between tours sharing a stop.
     */
    public static Tour currentTour = null;

	/**
	 * The color tag is normalised by stripping "0x" and "#" and prefixing a single "#", so
	 * "0xFF8800" and "#FF8800" both reach parseColor as "#FF8800"; any exception while reading or
	 * parsing, such as a value parseColor rejects, yields black.
	 */
	public static int tourColorByTour(Tour tour) {
		try {
			String colorName = new TagParser().valueForTag(tour.tags, "color", null, null, null);
			colorName = colorName.replace("0x", "");
			colorName = colorName.replace("#", "");
			
			int color = Color.parseColor("#" + colorName);
			return color;
		} catch (Exception e) {
			
			return Color.BLACK;
		}	
	}
	
	/**
	 * Yields black for a null stop, for a stop on no tour, or when the chosen tour entry is null.
	 */
	public static int tourColorByStop(Stop stop) {
		if (stop != null) {
			List<Tour> tours = Datastore.toursFromStopId(stop.uid);
			
            // Sorting the returned list in place makes the fallback tours.get(0) follow the
            // comparator's order rather than the datastore's order.
            Collections.sort(tours, new Datastore.TaggedOrdinalComparator());
			if (tours.size() > 0) {
			    final Tour colorTour;
                
			    // if there is a current tour, that takes precedence over the first tour because the same stop can be on multiple tours
                if (TourData.currentTour != null && tours.contains(TourData.currentTour)) {
                    colorTour = TourData.currentTour;
                } else {
                    colorTour = tours.get(0);
                }
			    
                if (colorTour != null) {
    			    return tourColorByTour(colorTour);
                }
			}		
		}
		return Color.BLACK;
	}
	
	/**
	 * The last argument differs across these flag readers: true for show_on_map, allow_streaming
	 * and mandatory, false for gps and beacons.
	 */
	public static boolean tourIsShowOnMap(Tour tour) {
		return new TagParser().boolValueForTag(tour.tags, "show_on_map", true, true);
	}

    public static boolean isGPSMap(SiteMap map) {
        return new TagParser().boolValueForTag(map.tags, "gps", true, false);
    }
    
    public static boolean isGPSTour(Tour tour) {
        return new TagParser().boolValueForTag(tour.tags, "gps", true, false);
    }
	
    public static boolean isBeaconifiedTour(Tour tour) {
        return new TagParser().boolValueForTag(tour.tags, "beacons", true, false);
    }
    
    public static boolean isAllowStreamingTour(Tour tour) {
        return new TagParser().boolValueForTag(tour.tags, "allow_streaming", true, true);
    }
    
    public static boolean isMandatoryTour(Tour tour) {
        return new TagParser().boolValueForTag(tour.tags, "mandatory", true, true);
    }
    
    /**
     * The tag holds two numbers joined by "x", so "12.5x-3.25" splits into "12.5" and "-3.25"; a
     * missing tag, a value without "x" or a non-numeric part logs a warning and returns (0, 0)
     * instead of null.
     */
    public static GeoUtil.Coordinate getMapTopLeftCoordiante(SiteMap map){
        String coordinate = new TagParser().valueForTag(map.tags, "map_top_left_coordinate", null, null, null);
        GeoUtil.Coordinate c = null;
        if(coordinate != null && coordinate.contains("x")){
            String[] s = coordinate.split("x");
        
            try{
                c = new GeoUtil.Coordinate(Double.valueOf(s[0]),Double.valueOf(s[1]));
            }catch(NumberFormatException nfe){
                Debug.print("WARNING: Invalid top-left map coordinate: " + coordinate);
                c = new GeoUtil.Coordinate(0., 0.);
            }
        
        } else {
            Debug.print("WARNING: Invalid top-left map coordinate: " + coordinate);
            c = new GeoUtil.Coordinate(0., 0.);
        }
        
        return c;
    }

    /**
     * Same parsing and (0, 0) fallback as the top-left reader, applied to the bottom-right tag.
     */
    public static GeoUtil.Coordinate getMapBottomRightCoordiante(SiteMap map){
        String coordinate = new TagParser().valueForTag(map.tags, "map_bottom_right_coordinate", null, null, null);
        GeoUtil.Coordinate c = null;
        if(coordinate != null && coordinate.contains("x")){
            String[] s = coordinate.split("x");
        
            try{
                c = new GeoUtil.Coordinate(Double.valueOf(s[0]),Double.valueOf(s[1]));
            }catch(NumberFormatException nfe){
                Debug.print("WARNING: Invalid bottom-right map coordinate: " + coordinate);
                c = new GeoUtil.Coordinate(0., 0.);
            }
        
        } else {
            Debug.print("WARNING: Invalid bottom-right map coordinate: " + coordinate);
            c = new GeoUtil.Coordinate(0., 0.);
        }
        
        return c;
    }

	/**
	 * Picks the first tour in Datastore's unsorted order whose show_on_map flag holds; returns
	 * null when none does.
	 */
	public static Tour mapTourForStopId(long stopId) {
		List<Tour> tours = Datastore.toursFromStopId(stopId);
		Tour mapTour = Iterables.find(tours, new Predicate<Tour>() {
			@Override
			public boolean apply(Tour tour) {
				return tourIsShowOnMap(tour);
			}
		}, null);
		return mapTour;
	}
	
    /**
     * A beacon naming several stops appears in each of their lists, and stops named by no valid
     * beacon have no key; beacons that getBeacon rejects are skipped.
     */
    public static Map<Long, Collection<Beacon>> createStopToBeaconMap() {
        List<Long> beaconIDs = TourData.getBeaconIds();
    
        Map<Long, Collection<Beacon>> result = new HashMap<Long, Collection<Beacon> >();
    
        for (long beaconID : beaconIDs) {
            Beacon beacon = getBeacon(beaconID);
            if(beacon != null) {
                for(Long stopID : beacon.stopIDs) {
                    Collection<Beacon> beacons = result.get(stopID);
                    
                    if(beacons == null) {
                        beacons = new ArrayList<Beacon>();
                        result.put(stopID, beacons);
                    }
                    
                    beacons.add(beacon);
                }
            }
        }
    
        return result;
    }
    
    /**
     * A failed Datastore read returns the empty list, and unparsable JSON leaves rootNode null,
     * which also ends in an empty list.
     */
    public static List<Long> getBeaconIds() {
        List<Long> beaconIDs = new ArrayList<Long>();
    
        final ByteArrayOutputStream iterBuffer = new ByteArrayOutputStream();
    
        try{
            Datastore.get_versions_by_type(iterBuffer, "beacon", 0, 100);
        }catch(IOException e){
            e.printStackTrace();
            return beaconIDs;
        }
    
        ObjectMapper m = new ObjectMapper();
        JsonNode rootNode = null;
        try{
        rootNode = m.readValue(iterBuffer.toString(), JsonNode.class);
        }catch(Exception e){
            e.printStackTrace();
        }
    
        if(rootNode != null){
            for(int i = 0; i < rootNode.size(); i++){
                JsonNode line = rootNode.get(i);
                if(line != null){
                    JsonNode mappedType = line.get("type");
                    // Each array element is re-checked for type "beacon" and an id before its id
                    // is kept, even though the listing was requested by type.
                    if(mappedType != null)
                        if(mappedType.getTextValue().equals("beacon")){
                            JsonNode jsonNodeID = line.get("id");
                            if(jsonNodeID != null){
                                long id = jsonNodeID.getValueAsLong();
                                beaconIDs.add(Long.valueOf(id));
                            }
                        }
                }
            }
        }
    
        return beaconIDs;
    }  
    
    /**
     * Returns null when the version is missing, its JSON does not parse, proximityUUID is null, or
     * the UUID does not match the pattern.
     */
    public static Beacon getBeacon(long uid) {
        boolean success = false;
    
        final String jsonBeaconString = Datastore.get_version(uid);
        JSONObject jsonBeacon = null;
        if(jsonBeaconString != null){
            try{
                jsonBeacon = new JSONObject(jsonBeaconString);
            }catch(JSONException e){
                e.printStackTrace();
            }
        }
    
        if(jsonBeacon != null){
            Beacon beacon = new Beacon();
            beacon.prop_load(jsonBeacon);
            
            if (beacon.proximityUUID != null) {
                // The Matcher is a single static object and not thread-safe, so every use holds
                // its lock; reset(input) then matches() tests the whole string, and the final
                // reset() drops the reference to the beacon's string.
                synchronized (uuidMatcher) {
                    uuidMatcher.reset(beacon.proximityUUID);
                    
                    success = uuidMatcher.matches();
                    uuidMatcher.reset();
                }
            }
    
            if (success) {
                return beacon;
            }
        }
    
        return null;
    }

    /**
     * Built once on empty input and reset before each use; "12345678-9abc-DEF0-1234-56789abcdef0"
     * matches, while a value with braces or missing dashes does not.
     */
    private static final Matcher uuidMatcher = Pattern.compile("([0-9a-fA-F]){8}-([0-9a-fA-F]){4}-([0-9a-fA-F]){4}-([0-9a-fA-F]){4}-([0-9a-fA-F]){12}").matcher("");
}
