/*
 * Static lookups that convert between MIME types, file extensions, codec names and integer codes.
 * Codec codes are each a distinct power of two; unrecognized codec names give 16384, and null or
 * empty names give 0. Container codes share one numbering (1 mp4, 2 mov, 3 divx or dmf, 4 avi, 5
 * mkv, 6 flv, 7 mp3, 8 ts, 9 rm, 10 wmv, 11 mpegps, 12 webm, 13 mpegraw), with -1 for unknown
 * input and 0 for null or empty input where that is checked. Several near-duplicate mappings
 * differ in case handling and coverage, so the choice of method matters.
 */
package unnamed;

public final class MediaFormats {
   private static String[] audioExtensions = new String[]{"aac", "wma", "m4a", "mp3", "wav"};
   private static String[] videoExtensions = new String[]{"3gp", "m4v", "mp4", "wmv", "asf", "avi", "divx", "mkv", "mov", "flv", "rm", "rv", "rmvb"};
   private static String[] imageExtensions = new String[]{"png", "bmp", "jpeg", "jpg", "webp"};

   /**
    * Exact, case-sensitive matching; 3gpp and 3gpp2 count as mp4 (1). Unlike
    * getContainerTypeFromMimeType, it has no entry for avi, divx, webm or mpeg.
    */
   public static int getContainerTypeFromMime(String mime) {
      if(mime != null && mime.length() != 0) {
         if(!mime.equals("video/mp4") && !mime.equals("video/3gpp") && !mime.equals("video/3gpp2")) {
            if(!mime.equals("video/x-flv") && !mime.equals("video/flv")) {
               if(mime.equals("video/x-matroska")) {
                  return 5;
               } else if(mime.equals("video/quicktime")) {
                  return 2;
               } else if(mime.equals("video/x-ms-wmv")) {
                  return 10;
               } else {
                  return mime.equals("application/vnd.rn-realmedia")?9:-1;
               }
            } else {
               return 6;
            }
         } else {
            return 1;
         }
      } else {
         return 0;
      }
   }

   /**
    * Lowercases first, so AAC gives 1; an unknown name gives 16384, which getAudioCodecName maps
    * back to null.
    */
   public static int getAudioCodecType(String audioCodec) {
      if(audioCodec != null && !audioCodec.isEmpty()) {
         audioCodec = audioCodec.toLowerCase();
         return audioCodec.equals("aac")?1:(audioCodec.equals("mp3")?2:(audioCodec.equals("ac3")?4:(audioCodec.equals("raac")?8:(audioCodec.equals("cook")?16:(audioCodec.equals("sipr")?32:(audioCodec.equals("atrc")?64:(audioCodec.equals("ralf")?128:(audioCodec.equals("161")?256:(audioCodec.equals("162")?512:16384)))))))));
      } else {
         return 0;
      }
   }

   /**
    * Same scheme as getAudioCodecType: H264 gives 1, an unknown name 16384, null or empty 0.
    */
   public static int getVideoCodecType(String videoCodec) {
      if(videoCodec != null && !videoCodec.isEmpty()) {
         videoCodec = videoCodec.toLowerCase();
         return videoCodec.equals("h264")?1:(videoCodec.equals("mpeg4")?2:(videoCodec.equals("vp6")?4:(videoCodec.equals("vp8")?8:(videoCodec.equals("rv7")?16:(videoCodec.equals("rv8")?32:(videoCodec.equals("rv9")?64:(videoCodec.equals("wmv1")?128:(videoCodec.equals("wmv2")?256:(videoCodec.equals("wmv3")?512:(videoCodec.equals("vc1")?1024:(videoCodec.equals("mp43")?2048:(videoCodec.equals("div2")?4096:16384))))))))))));
      } else {
         return 0;
      }
   }

   /**
    * Inverse of getAudioCodecType for the ten known codes; 0, 16384 and any combined mask give
    * null.
    */
   public static String getAudioCodecName(int audioCodec) {
      return audioCodec == 1?"aac":(audioCodec == 2?"mp3":(audioCodec == 4?"ac3":(audioCodec == 8?"raac":(audioCodec == 16?"cook":(audioCodec == 32?"sipr":(audioCodec == 64?"atrc":(audioCodec == 128?"ralf":(audioCodec == 256?"161":(audioCodec == 512?"162":null)))))))));
   }

   /**
    * Inverse of getVideoCodecType; codes outside its thirteen single bits give null.
    */
   public static String getVideoCodecName(int videoCodec) {
      return videoCodec == 1?"h264":(videoCodec == 2?"mpeg4":(videoCodec == 4?"vp6":(videoCodec == 8?"vp8":(videoCodec == 16?"rv7":(videoCodec == 32?"rv8":(videoCodec == 64?"rv9":(videoCodec == 128?"wmv1":(videoCodec == 256?"wmv2":(videoCodec == 512?"wmv3":(videoCodec == 1024?"vc1":(videoCodec == 2048?"mp43":(videoCodec == 4096?"div2":null))))))))))));
   }

   /**
    * Only image/jpeg (giving jpg) and image/png are known; the match is case-sensitive, and
    * anything else, including null, gives null.
    */
   public static String getImageExtensionForMime(String mime) {
      String extension = null;
      if(mime != null) {
         if("image/jpeg".equals(mime)) {
            extension = "jpg";
         } else if("image/png".equals(mime)) {
            extension = "png";
         }
      }

      return extension;
   }

   /**
    * Differs from getContainerExtension: 1 gives m4v and 3 gives divx here, 12 gives webp, and 8,
    * 11 and 13 give null.
    */
   public static String getExtensionForContainer(int containerVariant) {
      return containerVariant == 1?"m4v":(containerVariant == 5?"mkv":(containerVariant == 2?"mov":(containerVariant == 3?"divx":(containerVariant == 6?"flv":(containerVariant == 4?"avi":(containerVariant == 9?"rm":(containerVariant == 10?"wmv":(containerVariant == 7?"mp3":(containerVariant == 12?"webp":null)))))))));
   }

   /**
    * Case-sensitive with no null check, so null throws NullPointerException; dmf, mpegps and
    * mpegraw are known here but not in getContainerTypeFromExtension.
    */
   public static int getContainerTypeForExactExtension(String extension) {
      return extension.equals("mp4")?1:(extension.equals("mkv")?5:(extension.equals("mov")?2:(extension.equals("avi")?4:(extension.equals("flv")?6:(extension.equals("mp3")?7:(extension.equals("ts")?8:(extension.equals("rm")?9:(extension.equals("wmv")?10:(extension.equals("mpegps")?11:(extension.equals("mpegraw")?13:(extension.equals("dmf")?3:-1)))))))))));
   }

   /**
    * Lowercases and accepts aliases: wma maps with wmv to 10, rv and rmvb with rm to 9, m2ts with
    * ts to 8. An unknown extension logs a warning and returns -1; null or empty logs and returns
    * 0.
    */
   public static int getContainerTypeFromExtension(String extension) {
      if(extension != null && !extension.isEmpty()) {
         extension = extension.toLowerCase();
         int type = extension.equals("mp4")?1:(extension.equals("avi")?4:(extension.equals("flv")?6:(extension.equals("mkv")?5:(extension.equals("mp3")?7:(extension.equals("mov")?2:((extension.equals("wmv") || extension.equals("wma")) && !extension.equals("ts") && !extension.equals("m2ts")?10:(!extension.equals("rm") && !extension.equals("rv") && !extension.equals("rmvb")?(!extension.equals("ts") && !extension.equals("m2ts")?-1:8):9)))))));
         if(type == -1) {
            Logger2.warning("RP-Other", "getContainerFileType: unknown extension: " + extension);
         }
         return type;
      } else {
         Logger2.warning("RP-Other", "getContainerFileType: extension == null or empty");
         return 0;
      }
   }

   /**
    * Inverse of getContainerTypeForExactExtension: each code it maps returns the extension that
    * method accepts, so 3 gives dmf.
    */
   public static String getContainerExtension(int containerType) {
      return containerType == 1?"mp4":(containerType == 5?"mkv":(containerType == 2?"mov":(containerType == 3?"dmf":(containerType == 6?"flv":(containerType == 4?"avi":(containerType == 9?"rm":(containerType == 10?"wmv":(containerType == 7?"mp3":(containerType == 8?"ts":(containerType == 11?"mpegps":(containerType == 13?"mpegraw":null)))))))))));
   }

   /**
    * Code 11 yields video/MP2P, which getContainerTypeFromMimeType has no entry for; code 3 yields
    * video/divx, which it does map back.
    */
   public static String getMimeForContainer(int containerType) {
      return containerType == 4?"video/x-msvideo":(containerType == 3?"video/divx":(containerType == 6?"video/x-flv":(containerType == 5?"video/x-matroska":(containerType == 2?"video/quicktime":(containerType == 7?"audio/mpeg":(containerType == 1?"video/mp4":(containerType == 13?"video/mpeg":(containerType == 11?"video/MP2P":(containerType == 8?"video/mp2t":(containerType == 9?"application/vnd.rn-realmedia":(containerType == 12?"video/webm":(containerType == 10?"video/x-ms-wmv":null))))))))))));
   }

   /**
    * Lowercases first; both rn-realmedia variants give 9.
    */
   public static int getContainerTypeFromMimeType(String mimeType) {
      if(mimeType != null && !mimeType.isEmpty()) {
         mimeType = mimeType.toLowerCase();
         return mimeType.equals("video/x-msvideo")?4:(mimeType.equals("video/divx")?3:(mimeType.equals("video/x-flv")?6:(mimeType.equals("video/x-matroska")?5:(mimeType.equals("video/quicktime")?2:(mimeType.equals("audio/mpeg")?7:(mimeType.equals("video/mp4")?1:(mimeType.equals("video/mpeg")?13:(mimeType.equals("video/mp2t")?8:(!mimeType.equals("application/vnd.rn-realmedia") && !mimeType.equals("application/vnd.rn-realmedia-vbr")?(mimeType.equals("video/webm")?12:(mimeType.equals("video/x-ms-wmv")?10:-1)):9)))))))));
      } else {
         return 0;
      }
   }

   /**
    * Case-insensitive check against its own list, which includes f4v and rmvb but not mp4, so mp4
    * returns false; null throws NullPointerException.
    */
   public static boolean isVideoExtension(String extension) {
      return extension.compareToIgnoreCase("rm") == 0 || extension.compareToIgnoreCase("rmvb") == 0 || extension.compareToIgnoreCase("rv") == 0 || extension.compareToIgnoreCase("avi") == 0 || extension.compareToIgnoreCase("mkv") == 0 || extension.compareToIgnoreCase("mov") == 0 || extension.compareToIgnoreCase("flv") == 0 || extension.compareToIgnoreCase("f4v") == 0 || extension.compareToIgnoreCase("wmv") == 0;
   }

   // 1 = video, 0 = audio, 2 = image, -1 = unknown
   public static int getMediaKindForExtension(String extension) {
      // The argument goes through PathUtils.getExtension, and the result is compared
      // case-sensitively against the video, audio, then image lists; no entry appears in two
      // lists, so the order doesn't change the answer.
      String ext = PathUtils.getExtension(extension);
      String[] extensions = videoExtensions;
      int count = extensions.length;

      int index;
      String candidate;
      for(index = 0; index < count; ++index) {
         candidate = extensions[index];
         if(candidate.equals(ext)) {
            return 1;
         }
      }

      extensions = audioExtensions;
      count = extensions.length;

      for(index = 0; index < count; ++index) {
         candidate = extensions[index];
         if(candidate.equals(ext)) {
            return 0;
         }
      }

      extensions = imageExtensions;
      count = extensions.length;

      for(index = 0; index < count; ++index) {
         candidate = extensions[index];
         if(candidate.equals(ext)) {
            return 2;
         }
      }

      return -1;
   }
}
