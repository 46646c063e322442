/*
 * Handles the upload side of the media server: opening a session, appending chunks to a temp file,
 * storing an image, finishing by turning the temp file into a library item, and editing a stored
 * item. An UploadSession fetched from MediaServer by the upload_id parameter links the calls. The
 * expected order is startUpload, uploadChunk one or more times, an optional uploadImage, then
 * finishUpload, which reads the session's temp and completed files. Client-supplied names are
 * checked with isInsideDirectory before any file is written or registered.
 */
package unnamed;

import com.altarel.IMP.device.DeviceManager;

import com.altarel.util.URL;

import android.os.Build;

import com.altarel.IMP.medialibrary.MediaItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadApi
{
  private static UploadSession findUploadSession(String uploadId)
  {
    return MediaServer.obtainInstance().getSession(uploadId);
  }

  /**
   * Removes "/media_info/" from the path to get the id, reads the whole body as JSON and applies
   * resume_offset and title to the found item. The item is then persisted and echoed back through
   * mediaItemToJson. An empty id throws UnsupportedOperationException, and an unknown item gives a
   * server error.
   */
  public static HttpServletResponse updateMediaInfo(QueryParams queryParams, String path, HttpServletRequest request, HttpServletResponse response)
    throws IOException, JSONException
  {
    String id = path.replace("/media_info/", "");

    if ((id == null) || (id.length() <= 0)) {
      throw new UnsupportedOperationException();
    }
    StringBuffer bodyBuffer = new StringBuffer();
    BufferedReader reader = request.getReader();
    String line;
    while ((line = reader.readLine()) != null)
    {
      bodyBuffer.append(line);
    }
    JSONObject body = new JSONObject(bodyBuffer.toString());
    MediaItem mediaItem = MediaApi.findMediaItem(id);

    if (mediaItem != null) {
      if (body.has("resume_offset")) {
        long resumeOffset = body.getLong("resume_offset");
        // Values of 1000 or less are ignored; larger ones are divided by 1000, so 5000 is stored
        // as 5.0.
        if (resumeOffset > 1000L) {
          mediaItem.setLastPlayedPosition(resumeOffset / 1000.0D);
        }
      }
      if (body.has("title")) {
        String title = body.getString("title");
        if (title != null) {
          mediaItem.setTitle(title);
        }
      }
      // access_date is accepted but not applied
      if (body.has("access_date")) {
      }
      List list = new ArrayList();
      list.add(mediaItem);
      MediaLibrary.getInstance().persistEntities(list);
      return ResponseUtils.writeJson(response, MediaApi.mediaItemToJson(mediaItem, queryParams).toString());
    }
    return ResponseUtils.writeServerError(response, null);
  }

  /**
   * Chunked is set only when the parameter is present, and Boolean.parseBoolean reads any value
   * other than a case-insensitive "true" as false.
   */
  public static HttpServletResponse startUpload(HttpServletRequest request, HttpServletResponse response) throws JSONException
  {
    String chunkedStr = request.getParameter("chunked");
    UploadSession uploadSession = MediaServer.obtainInstance().createSession();
    if (chunkedStr != null) {
      boolean isChunked = Boolean.parseBoolean(chunkedStr);
      uploadSession.setChunked(isChunked);
    }
    JSONObject responseObj = new JSONObject();
    responseObj.put("upload_id", uploadSession.getUploadId());
    return ResponseUtils.writeJson(response, responseObj.toString());
  }

  /**
   * Removes both the chunk temp file and the completed image file of the session.
   */
  private static void deleteUploadFiles(UploadSession uploadSession)
  {
    if (uploadSession != null) {
      deleteQuietly(uploadSession.getTempFile());
      deleteQuietly(uploadSession.getCompletedFile());
    }
  }

  private static void addFileToLibrary(MediaItem mediaItem, File file)
    throws IOException
  {
    if (mediaItem != null) {
      LocalDevice localDevice = DeviceManager.getInstance().getLocalDevice();
      localDevice.relocateItem(mediaItem, file);
    }
  }

  private static void deleteQuietly(File file)
  {
    if (file != null)
      file.delete();
  }

  /**
   * Compares canonical paths so ".." segments and symbolic links are resolved first. The added
   * separator stops "/x/images2/a" from matching the base "/x/images".
   */
  private static boolean isInsideDirectory(File directory, File file)
    throws IOException
  {
    String basePath = directory.getCanonicalPath();
    if (!basePath.endsWith(File.separator)) {
      basePath = basePath + File.separator;
    }
    return file.getCanonicalPath().startsWith(basePath);
  }

  /**
   * Appends only when the destination already exists; otherwise nothing is written and the stream
   * is left unread, so callers create the file first.
   */
  private static void writeStreamToFile(InputStream inputStream, File destinationFile)
    throws IOException
  {
    OutputStream outputStream = null;
    try {
      if (destinationFile.exists()) {
        outputStream = new FileOutputStream(destinationFile, true);
        byte[] buffer = new byte[1024];
        int numBytesRead = 0;
        while ((numBytesRead = inputStream.read(buffer)) != -1)
        {
          outputStream.write(buffer, 0, numBytesRead);
        }
      }

    }
    finally
    {
      if (outputStream != null)
        outputStream.close();
    }
  }

  /**
   * Stores an uploaded image under the storage root's images folder using the "name" parameter; an
   * existing name gets a random UUID prefix. The file is recorded as the session's completed file,
   * and both session files are deleted unless Content-Length is positive and equals the written
   * size.
   */
  public static HttpServletResponse uploadImage(HttpServletRequest request, HttpServletResponse response) throws IOException, JSONException {
    File directory = StorageLocator.getInstance().getRootDirectory();

    File imagesDirectory = new File(directory, "RealPlayer/Images/");
    if (!imagesDirectory.exists()) {
      imagesDirectory.mkdirs();
    }
    String uploadId = request.getParameter("upload_id");
    UploadSession uploadSession = findUploadSession(uploadId);
    if (uploadSession != null) {
      InputStream inputStream = null;
      String dispName = request.getParameter("name");
      File destinationFile;
      try {
        inputStream = request.getInputStream();
        destinationFile = new File(imagesDirectory, dispName);
        if (destinationFile.exists()) {
          UUID uuid = UUID.randomUUID();
          destinationFile = new File(imagesDirectory, uuid.toString() + dispName);
        }
        if (!isInsideDirectory(imagesDirectory, destinationFile)) {
          return ResponseUtils.writeServerError(response, "BAD REQUEST");
        }
        destinationFile.createNewFile();
        writeStreamToFile(inputStream, destinationFile);
      }
      catch (Exception exception) {
        AppLog.error("RP-MediaServer", exception.getMessage(), exception);
        // On a write failure, null is returned without writing a response.
        return null;
      }
      finally {
        if (inputStream != null) {
          inputStream.close();
        }
      }

      uploadSession.setCompletedFile(destinationFile);
      String contentLength = request.getHeader("Content-Length");
      long length = (contentLength != null) ? Long.parseLong(contentLength) : 0L;
      if (length <= 0L) {
        deleteUploadFiles(uploadSession);
        return ResponseUtils.writeServerError(response, null);
      }
      // Example: a Content-Length of 2048 passes only if exactly 2048 bytes reached the file.
      if (destinationFile.length() != length) {
        deleteUploadFiles(uploadSession);
        return ResponseUtils.writeServerError(response, null);
      }

      JSONObject responseObj = new JSONObject();
      responseObj.put("upload_id", uploadSession.getUploadId());
      return ResponseUtils.writeJson(response, responseObj.toString());
    }
    return ResponseUtils.writeServerError(response, "BAD REQUEST - maybe the upload was already canceled!");
  }

  /**
   * Synchronized on the class, so chunks from every session are appended one at a time. The first
   * chunk creates "<uploadId>.tmp" in the local storage directory, and later chunks append to the
   * session's temp file.
   */
  public static synchronized HttpServletResponse uploadChunk(HttpServletRequest request, HttpServletResponse response)
    throws IOException, JSONException
  {
    File localDir = DeviceManager.getInstance().getLocalDevice().findStorageDir(true);
    String uploadId = request.getParameter("upload_id");
    UploadSession uploadSession = findUploadSession(uploadId);

    if (uploadSession == null) {
      return ResponseUtils.writeServerError(response, "BAD REQUEST - maybe the upload was already canceled!");
    }
    InputStream inputStream = null;
    File destinationFile = null;
    try {
      inputStream = request.getInputStream();
      if (uploadSession.getTempFile() != null) {
        destinationFile = uploadSession.getTempFile();
      } else {
        destinationFile = new File(localDir, uploadSession.getUploadId() + ".tmp");
        destinationFile.createNewFile();
      }
      writeStreamToFile(inputStream, destinationFile);
    }
    catch (Exception exception) {
      // Write errors are only logged; the length checks below then catch a chunk that did not
      // land.
      AppLog.error("RP-MediaServer", exception.getMessage(), exception);
    }
    finally {
      if (inputStream != null) {
        inputStream.close();
      }
    }

    String contentLength = request.getHeader("Content-Length");
    long length = (contentLength != null) ? Long.parseLong(contentLength) : 0L;
    if (length <= 0L) {
      deleteQuietly(destinationFile);
      return ResponseUtils.writeServerError(response, null);
    }

    // The previous offset plus this chunk's declared length must not exceed the file size.
    // Example: offset 1000, chunk 500, file now 1500 passes and the offset becomes 1500; if the
    // write failed and the file stayed at 1000, the whole temp file is deleted.
    long offset = uploadSession.getOffset() + length;
    if (offset > destinationFile.length()) {
      deleteQuietly(destinationFile);
      return ResponseUtils.writeServerError(response, null);
    }
    // The offset is the real file size, which getUploadOffset reports back to the client.
    uploadSession.setOffset(destinationFile.length());
    uploadSession.setTempFile(destinationFile);
    JSONObject responseObj = new JSONObject();
    responseObj.put("upload_id", uploadSession.getUploadId());
    responseObj.put("offset", uploadSession.getOffset());
    return ResponseUtils.writeJson(response, responseObj.toString());
  }

  /**
   * Reads the JSON body and requires file_name, which is URL-decoded and joined to the local
   * storage directory, then checked to stay inside it. It builds a MediaItem from the body with
   * the asset URL, the optional image URL and the temp file's size, and relocates the temp file
   * into the library. At least one chunk must have been uploaded, because the size and the
   * relocation both read the session's temp file.
   */
  public static HttpServletResponse finishUpload(HttpServletRequest request, HttpServletResponse response) throws IOException, JSONException {
    String uploadId = request.getParameter("upload_id");
    UploadSession uploadSession = findUploadSession(uploadId);
    if (uploadSession != null) {
      StringBuffer bodyBuffer = new StringBuffer();
      BufferedReader reader = request.getReader();
      String line;
      while ((line = reader.readLine()) != null)
      {
        bodyBuffer.append(line);
      }

      JSONObject jsonObj = new JSONObject(bodyBuffer.toString());

      String fileName = CloudMediaParser.getStringField(jsonObj, "file_name");
      if (fileName == null) {
        deleteUploadFiles(uploadSession);
        return ResponseUtils.writeServerError(response, "BAD REQUEST");
      }
      String unescapedFileName = UrlDecoder.decode(fileName);
      LocalDevice localDevice = DeviceManager.getInstance().getLocalDevice();
      String moviesDirectoryPath = localDevice.findStorageDir(true).toString();
      String moviesDirectoryFilePath = PathUtils.joinPath(moviesDirectoryPath, unescapedFileName);
      if (!isInsideDirectory(new File(moviesDirectoryPath), new File(moviesDirectoryFilePath))) {
        deleteUploadFiles(uploadSession);
        return ResponseUtils.writeServerError(response, "BAD REQUEST");
      }
      URL assetUrl = URL.fromPath(moviesDirectoryFilePath);
      // The thumbnail comes from an image upload, which a transfer without an image skips.
      URL parsedUrl = uploadSession.getCompletedFile() != null ? URL.fromFile(uploadSession.getCompletedFile()) : null;
      String localDeviceId = localDevice.getId();
      long fileSize = uploadSession.getTempFile().length();
      MediaItem mediaItem = MediaItemParser.parseMediaItem(jsonObj, unescapedFileName, assetUrl, parsedUrl, localDeviceId, fileSize);
      int containerFileType = mediaItem.getContainerFileType();
      String deviceManufacturer = Build.MANUFACTURER;
      String lowerCaseDeviceManufacturer = deviceManufacturer.toLowerCase();
      // For container type 1 on a device whose manufacturer name contains the checked text,
      // Mp4EdtsFixer rewrites the edts boxes in the temp file before it is added.
      if ((containerFileType == 1) && (lowerCaseDeviceManufacturer.contains("amazon"))) {
        File TempFile = uploadSession.getTempFile();
        new Mp4EdtsFixer().fixEdtsBoxes(TempFile);
      }

      addFileToLibrary(mediaItem, uploadSession.getTempFile());
      JSONObject responseObj = new JSONObject();
      responseObj.put("upload_id", uploadSession.getUploadId());
      return ResponseUtils.writeJson(response, responseObj.toString());
    }

    return ResponseUtils.writeServerError(response, "BAD REQUEST - maybe the upload was already canceled!");
  }
}
