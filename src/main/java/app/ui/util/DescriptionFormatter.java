/*
 * Builds the display text for route steps from string resources and turns marked parts of that
 * text into colored spans. getSegmentDescription picks a template from the step's type and the
 * types of its neighbouring steps. getRouteDescription and getBusDescription describe a road
 * stretch, its turn and what follows it. Each of the three ends in applyHighlight, which colors
 * the text between each start and end marker and removes the marker characters.
 */
package app.ui.util;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.mirora.busline.RouteLine.RouteSegment;
import com.mirora.busline.RouteLine.RouteSegment.RouteStep;

import java.util.ArrayList;

public class DescriptionFormatter {
	/**
	 * getSegmentDescription tests its type argument bit by bit against TYPE_LINE and TYPE_ROUTE,
	 * while the other two methods compare it with the plain values 1 and 2.
	 */
	public static final byte TYPE_NONE = 0;
	
	public static final byte TYPE_LINE = 1;

	public static final byte TYPE_ROUTE = 2;

	private static boolean highlightEnabled = true;

	public static boolean getHighlightEnabled() {
		return highlightEnabled;
	}

	public static void setHighlightEnabled(boolean enabled) {
		highlightEnabled = enabled;
	}

	public static CharSequence getSegmentDescription(Context context,
			RouteStep step, RouteStep preStep, RouteStep nextStep, int type) {

		String description = null;
		
		if (step == null) {
			return "";
		}
		
		// Step type 1 takes the branch below and type 2 is handled further down. Any other step
		// type leaves the description null, so null is returned.
		if (1 == step.getType()) {
		    // Without the TYPE_ROUTE bit, the template depends on which neighbours have step type
		    // 2: both, only the next, or only the previous. If neither does, the description stays
		    // null.
		    if ((type & TYPE_ROUTE) == 0) {
		        if (preStep != null && preStep.getType() == 2
		                && nextStep != null && nextStep.getType() == 2) {
		            description = context.getString(R.string.walk_bus_type_description,
		                    preStep.getDownStopName(), step.getDistance(), nextStep.getUpStopName());
					
		        } else if (nextStep != null && nextStep.getType() == 2) {
		            // When only the next step is of type 2, the TYPE_LINE bit puts the start label
		            // in place of the previous stop name.
		            if ((type & TYPE_LINE) != 0) {
		                description = context.getString(R.string.walk_bus_type_description,
		                        context.getString(R.string.start), step.getDistance(), nextStep.getUpStopName());
		            } else {
		                description = context.getString(R.string.bus_walk_bus_description,
		                        step.getDistance(), nextStep.getUpStopName());
		            }
		        } else if (preStep != null && preStep.getType() == 2) {
		            description = context.getString(R.string.bus_walk_type_description, preStep.getDownStopName(),
		                   step.getDistance());
		        }
		        
		        // With TYPE_LINE set, a step that matched no template still gets the highlighted
		        // line-name text.
		        if ((type & TYPE_LINE) != 0 && TextUtils.isEmpty(description)) {
		            description = context.getString(R.string.top_line_highlight_line_name_str);
		        }
		        
		        if (step.getRemark() != null) {
		            description += context.getString(R.string.start_walk_notes, step.getRemark());
		        }
		        
		    } else {
		    	// With the TYPE_ROUTE bit, the next stop is always this station.
		    	if (preStep != null && preStep.getType() == 2) {
		    		description = context.getString(R.string.walk_bus_type_description,
		                    preStep.getDownStopName(), step.getDistance(), context.getString(R.string.this_station));
		    	} else {
		    		description = context.getString(R.string.bus_walk_bus_description, 
		                    step.getDistance(), context.getString(R.string.this_station));
		    	}
		    }
			
		} else if (2 == step.getType()) {
		    // Example: a stop number of 3 gives 4 and selects the template that also names the
		    // previous stop. A stop number of 0 gives 1 and the shorter template.
		    int distance = Math.abs(step.getStopNumber()+1);
		    if (distance >= 2) {
		        description = context.getString(R.string.into_line_and_ride_name_distance_down_other_up, step.getUpStopName(), step.getTransferLineName(), distance,
		                step.getDownStopName(), step.getPreviousStopName());
		    } else {
		    	description = context.getString(R.string.into_line_and_ride_name_distance_down, step.getUpStopName(), step.getTransferLineName(), distance,
		                step.getDownStopName());
		    }
		    // The remark is appended only when the step reports a line count of 0.
		    if (step.getLineCount() == 0 && step.getRemark() != null) {
		        description = description + context.getString(R.string.remark, step.getRemark());
		    }
		}
		
		return applyHighlight(context, description);
		
	}
	
	static public CharSequence getRouteDescription(RouteSegment segment,
	                                                      Context context,
	                                                      RouteStep step,
	                                                      RouteStep nextStep,
	                                                      int type) {
	    // Returns an empty string for a missing step and null for a step with no positive
	    // distance, so callers can tell the two cases apart.
	    if (step == null) {
	        return "";
	    }
	    if (step.getDistance() <= 0) {
	        return null;
	    }
	    
	    StringBuilder description = new StringBuilder();
	    // Type 1 begins with a line header, using the segment's line name when it has one.
	    if (type == 1) {
	        if(!TextUtils.isEmpty(segment.getLineName())){
	            description.append(context.getString(R.string.top_line_str, segment.getLineName()));
	        }else{
	            description.append(context.getString(R.string.top_line_highlight_line_name_str));
	            
	        }
	    }
	    // A named road takes precedence over a roundabout flag of 1, and with neither the
	    // unnamed-road text is used. Names made only of whitespace count as unnamed.
	    if (!TextUtils.isEmpty(step.getDriveRoadName()) && !step.getDriveRoadName().trim().equals("")) {
            description.append(context.getString(R.string.go_on_road_and_length_drive_length, step.getDriveRoadName(), MiscUtils.formatDistance(context, step.getDistance())));
        } else if(step.getDriveRoundabout() == 1) {
	        description.append(context.getString(R.string.go_on_around_an_car, MiscUtils.formatDistance(context, step.getDistance())));
	    } else {
	        description.append(context.getString(R.string.go_on_unamed_road_and_length, MiscUtils.formatDistance(context, step.getDistance())));
	    }
	    
	    // The turn is matched against the localized turn words, and any other non-empty turn text
	    // is appended verbatim.
	    if (context.getString(R.string.turn_left).equals(step.getDriveTurnTo())) {
	        description.append(context.getString(R.string.turn_left_drive_description));
	    } else if (context.getString(R.string.turn_right).equals(step.getDriveTurnTo())) {
	        description.append(context.getString(R.string.turn_right_drive_description));
	    } else if (context.getString(R.string.turn_slight_left).equals(step.getDriveTurnTo())) {
            description.append(context.getString(R.string.turn_slight_left_drive_description));
        } else if (context.getString(R.string.turn_slight_right).equals(step.getDriveTurnTo())) {
            description.append(context.getString(R.string.turn_slight_right_drive_description));
        } else if (!TextUtils.isEmpty(step.getDriveTurnTo())) {
            description.append(step.getDriveTurnTo());
        }
	    
	    // The next road is named only for steps that are neither the first nor the last. Null
	    // road names count as empty.
	    if (type != 1
	            && type != 2) {
	        if (nextStep != null && nextStep.getDriveRoadName() != null && !TextUtils.isEmpty(nextStep.getDriveRoadName().trim())
	                && step.getDriveRoadName() != null && !step.getDriveRoadName().trim().equals("")) {
	            description.append(context.getString(R.string.and_will_continue_road, nextStep.getDriveRoadName()));
	        } else if (nextStep != null && nextStep.getDriveRoundabout() == 1) {
	            description.append(context.getString(R.string.and_will_continue_car));
	        }
	    }
	    
	    // Type 2 ends with the text for reaching the destination.
	    if(type == 2){
	        description.append(context.getString(R.string.close_dest));
	    }
	    
	    CharSequence charSequence = applyHighlight(context, description.toString());
	    
	    return charSequence;
	}
	
	
	/**
	 * Follows the same structure as getRouteDescription, but reads getRoadName, getRoundabout and
	 * getTurnTo, uses the ride strings, and adds the getPublicNudity entry below.
	 */
	static public CharSequence getBusDescription(RouteSegment segment,
	        Context context,
	        RouteStep step,
	        RouteStep nextStep,
	        int type) {
	    if (step == null) {
	        return "";
	    }
	    if (step.getDistance() <= 0) {
	        return null;
	    }
	    
	    StringBuilder description = new StringBuilder();
	    if (type == 1) {
	        if(!TextUtils.isEmpty(segment.getLineName())){
	            description.append(context.getString(R.string.top_line_str, segment.getLineName()));
	        }else{
	            description.append(context.getString(R.string.top_line_highlight_line_name_str));
	            
	        }
	    }
	    if (!TextUtils.isEmpty(step.getRoadName()) && !step.getRoadName().trim().equals("")) {
	        description.append(context.getString(R.string.go_on_road_and_length_ride, step.getRoadName(), MiscUtils.formatDistance(context, step.getDistance())));
	    } else if(step.getRoundabout() == 1) {
	        description.append(context.getString(R.string.go_on_around_an_ride, MiscUtils.formatDistance(context, step.getDistance())));
	    } else {
	        description.append(context.getString(R.string.go_on_unamed_road_and_length_ride, MiscUtils.formatDistance(context, step.getDistance())));
	    }
	    
	    if (context.getString(R.string.turn_left).equals(step.getTurnTo())) {
	        description.append(context.getString(R.string.turn_left_ride_description));
	    } else if (context.getString(R.string.turn_right).equals(step.getTurnTo())) {
	        description.append(context.getString(R.string.turn_right_ride_description));
	    } else if (context.getString(R.string.turn_slight_left).equals(step.getTurnTo())) {
            description.append(context.getString(R.string.turn_slight_left_ride_description));
        } else if (context.getString(R.string.turn_slight_right).equals(step.getTurnTo())) {
            description.append(context.getString(R.string.turn_slight_right_ride_description));
        } else if (!TextUtils.isEmpty(step.getTurnTo())) {
            description.append(step.getTurnTo());
        }
	    
	    // A value of 0 skips the lookup. Otherwise the value is searched for in the int array, and
	    // the name at the same index in the string array is appended, so the two arrays must line
	    // up. Each matching index adds its name.
	    if(step.getPublicNudity() != 0){
            int[] nudityArray = context.getResources().getIntArray(R.array.nudity_array);
            String[] nudityNameArray = context.getResources().getStringArray(R.array.nudity_name_array);
            for(int i=0; i<nudityArray.length; i++){
                if(step.getPublicNudity() == nudityArray[i]){
                    description.append(context.getString(R.string.nudity, nudityNameArray[i]));
                }
            }            
	    }    
	    
	    if (type != 1
	            && type != 2) {
	        // Applies the same next-road rule as getRouteDescription.
	        if (nextStep != null && nextStep.getRoadName() != null && !TextUtils.isEmpty(nextStep.getRoadName().trim())
	                && step.getRoadName() != null && !step.getRoadName().trim().equals("")) {
	            description.append(context.getString(R.string.and_will_continue_road, nextStep.getRoadName()));
	        } else if (nextStep != null && nextStep.getRoundabout() == 1) {
                description.append(context.getString(R.string.and_will_continue_car));
            }   
	    }
	    
	    if(type == 2){
	        description.append(context.getString(R.string.close_dest));
	    }
	    
	    CharSequence charSequence = applyHighlight(context, description.toString());
	    
	    return charSequence;
	}
	
	/**
	 * Returns the input unchanged when it is null or empty, has no start marker, or has a
	 * different number of start and end markers. The i-th start marker is paired with the i-th end
	 * marker.
	 */
	private static CharSequence applyHighlight(Context context, String string) {
		if (TextUtils.isEmpty(string)) return string;
		
		String startHighlight = context.getString(R.string.start_highlight);
		String endHighlight = context.getString(R.string.end_higlight);
		ArrayList<Integer> startIndex = new ArrayList<Integer>();
		ArrayList<Integer> endIndex = new ArrayList<Integer>();
		
		int index = 0;
		while ((index=string.indexOf(startHighlight,index)) >= 0) {
			startIndex.add(index);
			index += 1;
		}
		index = 0;
		while ((index=string.indexOf(endHighlight,index)) >= 0) {
			endIndex.add(index);
			index += 1;
		}
		
		if (startIndex.size() == 0 || startIndex.size() != endIndex.size()) return string;

		SpannableStringBuilder style = new SpannableStringBuilder(string);
		int color = context.getResources().getColor(R.color.top_line_highlight_line_name);
		// Pairs are processed from last to first, so deleting characters never shifts the indices
		// of pairs still to be handled. Example: a start at 1 and an end at 4 give a span over
		// positions 1 to 3. After one character is removed at 4 and then at 1, the span covers the
		// two characters now at 1 and 2.
		for(int i = startIndex.size()-1; i >= 0; i--) {
			int start = startIndex.get(i);
			int end = endIndex.get(i);
			// A pair whose start is not before its end gets no color, but its markers are still
			// removed. At each marker only one character is deleted.
			if (start < end) {
				style.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			}
			
			// remove the marker characters, the end marker first so the start index stays valid
			style.delete(end, end+1);
			style.delete(start, start+1);
		}
		
		return style;
	}
}
