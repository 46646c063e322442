/*
 * Works out which file extensions count as supported video formats. The constructor builds a
 * string of ;ext:v entries once, from a fixed default list plus the extensions of every video name
 * in the device MediaStore. getSupportedExtension then matches a file's extension against that
 * string. Along the way, a colon-separated list of the same extensions is saved under the
 * extraFileFormat preference.
 */
package unnamed;

import android.database.Cursor;
import android.provider.MediaStore;

import com.altarel.IMP.ui.application.App;

import java.io.File;

public class MediaFormatDetector {

	private String supportedFormats;

	public MediaFormatDetector() {
		supportedFormats = loadSupportedFormats();
	}

	public String loadSupportedFormats() {
		// Default media formats
		StringBuffer sb = new StringBuffer(
				";mp4:v;3gp:v;m4v:v;avi:v;mkv:v;mov:v;flv:v;f4v:v");

		// coalesce extensions
		StringBuffer extensionList = new StringBuffer("mp4:3gp:m4v");

		// Loading from android MediaStore
		String[] projection = {
				MediaStore.Video.Media.DISPLAY_NAME,
				MediaStore.Video.Media.MIME_TYPE  + " " };
		String sortOrder =null;

		// Uses the context from App, so App must be initialised first. A null cursor skips both
		// the scan and the preference update.
		Cursor c = App.getInstance().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, sortOrder);
		if (c != null) {
			while (c.moveToNext()) {
				final String nameDisplay = c
						.getString(c.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME));
				if (nameDisplay != null){
					// A name with no dot gives lastIndexOf -1, so substring(0) keeps the whole
					// lower-cased name; clip.MKV gives mkv.
					String ext= nameDisplay
							.toLowerCase().trim()
							.substring(nameDisplay.lastIndexOf(".") + 1);

					// These three already appear in both lists, so they are skipped to avoid
					// duplicates.
					if ("mp4".equalsIgnoreCase(ext) || "3gp".equalsIgnoreCase(ext)|| "m4v".equalsIgnoreCase(ext))
						continue;
					// Wrapping the extension in both delimiters matches whole entries only, so
					// ;mp: does not match ;mp4:v.
					if (sb.toString().contains(";" + ext + ":"))
						continue;

					sb.append(";");
					sb.append(ext);
					sb.append(":v");
					
					extensionList.append(":");
					extensionList.append(ext);
				}
				
			}
			
			String orgFormat = AppUtils.getStringPreference(
					"extraFileFormat", null);
			AppLog.debug("RP-MediaType", "System original support file format are : " + orgFormat + " , and getting new support are " + extensionList.toString());
			if (orgFormat == null) {
				AppLog.debug("RP-MediaType",
						" orgFormat is null ");
				AppUtils.setStringPreference("extraFileFormat", extensionList.toString());
				
			} else if (orgFormat.length()< extensionList.toString().length()) {
				AppLog.debug("RP-MediaType",
						" Set new support file format are " + extensionList.toString());
				// The stored list is replaced only by a longer one, so a scan that finds fewer
				// extensions never shrinks it.
				AppUtils.setStringPreference("extraFileFormat", extensionList.toString());
			}

			c.close();
		}
		return sb.toString();

	}

	public String getSupportedExtension(File file) {
		String ext = file
				.getName()
				.toLowerCase()
				.trim()
				.substring(file.getName().lastIndexOf(".") + 1);
		// Returns the empty string rather than null when the extension is not supported.
		if (supportedFormats.contains(";" + ext + ":"))
			return ext;
		else
			return "";
	}
}
