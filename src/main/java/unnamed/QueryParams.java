/*
 * Parses one request's listing and paging query parameters into fields once, at construction.
 * Numeric and boolean values are parsed only when the parameter name is present. A value that
 * fails to parse is logged and replaced by 0 or false, so callers never see a parse exception.
 */
package unnamed;

import android.util.Log;

import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class QueryParams {
	private String type;
	private long since;
	private String status;
	private String sort;
	private String results;
	private boolean detail;
	private int start;
	private int count;
	
	private String profile;
	private String deliveryType;
	private String timeFormat;
	
    public QueryParams(HttpServletRequest request) {
      List<?> parameters = Collections.list(request.getParameterNames());

      // String parameters are read directly and are null when absent.
      type = request.getParameter("type");

      if (parameters.contains("since")) {
        try {
		  since = Long.parseLong(request.getParameter("since"));
		} catch (Exception e) {
		  Log.e("MEDIA SERVER", e.getMessage(), e);
		  since = 0;
		}
	  }

      status = request.getParameter("status");
      sort = request.getParameter("sort");
      results = request.getParameter("results");

      if (parameters.contains("detail")) {
        try {
		  // Boolean.parseBoolean does not throw; any value other than a case-insensitive "true"
		  // gives false.
		  detail = Boolean.parseBoolean(request.getParameter("detail"));
		} catch (Exception e) {
		  Log.e("MEDIA SERVER", e.getMessage(), e);
		  detail = false;
		}
	  }

      if (parameters.contains("start")) {
        try {
		  // A value such as "abc", or one beyond int range, throws NumberFormatException, so start
		  // falls back to 0, as it does when the parameter is absent.
		  start = Integer.parseInt(request.getParameter("start"));
		} catch (Exception e) {
		  Log.e("MEDIA SERVER", e.getMessage(), e);
		  start = 0;
		}
	  } else {
		start = 0;
	  }

      if (parameters.contains("count")) {
        try {
		  count = Integer.parseInt(request.getParameter("count"));
		} catch (Exception e) {
		  Log.e("MEDIA SERVER", e.getMessage(), e);
		  count = 0;
		}
	  } else {
		count = 0;
	  }
	  profile = request.getParameter("profile");
      deliveryType = request.getParameter("delivery_type");
      timeFormat = request.getParameter("time_format");
	}

	public int getStart() {
		return start;
	}
	
	public int getCount() {
		return count;
	}
	
	public String getProfile() {
		return profile;
	}
	
	public String getDeliveryType() {
		return deliveryType;
	}
	
	public String getTimeFormat() {
		return timeFormat;
	}
}
