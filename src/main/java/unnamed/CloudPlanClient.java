/*
 * Fetches the list of plans from the server and turns the JSON reply into CloudMetadata objects.
 * initialize builds an authenticated GET for the plans path, runs it through the inherited
 * execute, and hands the response to parsePlans. Both methods report failures through the
 * inherited status code and last error instead of throwing, and return null when no plan could be
 * read.
 */
package unnamed;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudPlanClient extends CloudClient {

	public CloudPlanClient(ServerObject serverObject) {
		super(serverObject);
	}

	/**
	 * Returns one CloudMetadata per element of the "plans" array, in array order. Returns null
	 * when the response or its entity is missing, the status is not 200, the array is empty, or
	 * the body cannot be read. A JSON error part way through the array still returns the plans
	 * added before it, with the error recorded.
	 */
	public List<CloudMetadata> parsePlans(HttpResponse oResponse) {

		AppLog.debug("RP-CloudDevice", "parseGetPlansAnswer ++ "); //$NON-NLS-1$

		List<CloudMetadata> availablePlans = null;

		// -1 stays as the status code when there is no response or no entity, so callers can tell
		// that nothing was received apart from a real HTTP status.
		setStatusCode(-1);

		try {
			if (oResponse != null) {
				HttpEntity resEntity = oResponse.getEntity();
				if (resEntity != null) {
					String strStatus = oResponse.getStatusLine().toString();
					String strResult = EntityUtils
							.toString(resEntity, HTTP.UTF_8);

					AppLog.debug("RP-CloudDevice", strStatus); //$NON-NLS-1$
					AppLog.debug("RP-CloudDevice", strResult); //$NON-NLS-1$

					setStatusCode(oResponse.getStatusLine().getStatusCode());

					// Only an exact 200 is parsed. Any other status leaves the list null, but the
					// body is still read, logged and consumed below.
					if (oResponse.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {

						try {

							JSONObject ja = new JSONObject(strResult);

							JSONArray aaa = CloudMediaParser.getArrayField(ja,
									"plans");

							// An empty array gives null rather than an empty list, so callers must
							// check the status code to tell it apart from a failure.
							if (aaa.length() > 0) {
								availablePlans = new ArrayList<CloudMetadata>();

								for (int i = 0; i < aaa.length(); i++) {
									JSONObject objUserPlan = aaa
											.getJSONObject(i);
									CloudMetadata availablePlan = new CloudMetadata();
									AppLog.debug(
											"RP-CloudDevice", "parseGetPlansAnswer objUserPlan : " + objUserPlan.toString(10)); //$NON-NLS-1$ //$NON-NLS-2$

									// The JSON keys are stored in the generic metadata fields as
									// follows: id to label, effective_date to start, expiry_date
									// to end, allowed_storage to updated, offering_code to value
									// and offering_name to extra. Readers of the list must use the
									// same mapping.
									availablePlan.label = CloudMediaParser
											.getStringField(objUserPlan, "id"); //$NON-NLS-1$
									availablePlan.start = CloudMediaParser
											.getLongField(objUserPlan,
													"effective_date"); //$NON-NLS-1$
									availablePlan.end = CloudMediaParser
											.getLongField(objUserPlan,
													"expiry_date"); //$NON-NLS-1$
									availablePlan.updated = CloudMediaParser
											.getLongField(objUserPlan,
													"allowed_storage");
									availablePlan.value = CloudMediaParser
											.getStringField(objUserPlan,
													"offering_code");
									availablePlan.extra = CloudMediaParser
											.getStringField(objUserPlan,
													"offering_name");

									AppLog.debug(
											"RP-CloudDevice", "parseGetPlansAnswer availablePlan : " + availablePlan.toString()); //$NON-NLS-1$ //$NON-NLS-2$

									availablePlans.add(availablePlan);
								}
							}

						} catch (JSONException jsonErr) {
							AppLog.error("RP-CloudDevice", "JSON exception: " + jsonErr.getMessage()); //$NON-NLS-1$
							setLastError(jsonErr);
						}

					}

					AppLog.debug("RP-CloudDevice", strResult); //$NON-NLS-1$

					if (resEntity != null) {
						// Consuming the entity releases its content stream, which HttpClient needs
						// before the connection can be reused. This is done for every status, not
						// only 200.
						resEntity.consumeContent();
					}

				} else {
					AppLog.debug(
							"RP-CloudDevice", "parseGetPlansAnswer: resEntity == null"); //$NON-NLS-1$ //$NON-NLS-2$
				}

			} else {
				AppLog.debug("RP-CloudDevice", "parseGetPlansAnswer Empty response sent"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} catch (IOException e) {
			// An IOException can come from reading the body or from consumeContent. It is logged
			// and stored, and whatever list was built is still returned.
			AppLog.error("IOException:", "" + e); //$NON-NLS-1$
			setLastError(e);
		}

		AppLog.debug("RP-CloudDevice", "parseGetPlansAnswer -- "); //$NON-NLS-1$

		return availablePlans;

	}

	/**
	 * Performs a network request on every call and returns the parsed plans, or null on any
	 * failure.
	 */
	public List<CloudMetadata> initialize() {
		List<CloudMetadata> list = null;

		AppLog.debug("RP-CloudDevice", "retrieveUpgradeOptions ++ "); //$NON-NLS-1$

		String url = this.getBaseUrl() + "/system/plans/type/rn";
		AppLog.debug("RP-CloudDevice", "retrieveUpgradeOptions  url : " + url); //$NON-NLS-1$ //$NON-NLS-2$
		HttpGet oRequest = new HttpGet(url);

		try {
			oRequest.setHeader("Accept", "application/json");
			oRequest.setHeader("Content-Type", "application/json; charset=utf-8");
			// requestParams is the inherited array shared by every request on this instance. Slot
			// 0 holds the method, slot 2 the path, and slot 3 is emptied. It is filled before
			// addAuthHeaders, which receives it.
			requestParams[0] = "GET";
			requestParams[2] = this.config.getPath();
			requestParams[2] = requestParams[2] + "/" + "system" + "/" + "plans"
					+ "/" + "type" + "/" + "rn";
			requestParams[3] = "";
			addAuthHeaders(requestParams, oRequest, CloudDevice2.getDefaultToken(),
					null);

			HttpResponse res = super.execute(oRequest);

			list = parsePlans(res);

		} catch (Exception e) {
			// Any exception is logged as a warning and stored, including a runtime one escaping
			// parsePlans, and the list stays null.
			AppLog.warning("RP-CloudDevice", "retrieveUpgradeOptions Exception ", e);
			setLastError(e);
		}

		AppLog.debug("RP-CloudDevice", "retrieveUpgradeOptions --"); //$NON-NLS-1$


		return list;
	}

}
