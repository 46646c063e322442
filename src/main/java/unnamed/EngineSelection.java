/*
 * Holds an engine choice as a main and a fallback index with a forced flag, plus a status line,
 * attempt count and device, and renders them as text. set stores all three choice values at once.
 * indexFor returns the main index for MainEngineSelection and the fallback index for any other
 * stage, and describe maps that index through engineName into text such as deviceName->DNA:
 * status: 2. describe reads engine without a null check, so engine must be set before it is
 * called.
 */
package unnamed;

class EngineSelection {
   private boolean forced;
   private int fallbackIndex;
   private int mainIndex;
   boolean nativeHls;
   String statusText;
   int attempt;
   MediaDevice engine;

   /** Appends text to the status line, as the codec names come in. */
   static void appendStatus(EngineSelection selection, String text) {
      selection.statusText = selection.statusText + text;
   }

   /**
    * Index 0 gives NATIVE-HLS or NATIVE depending on nativeHls, and any index outside 0 to 4 gives
    * ERROR.
    */
   private String engineName(int selected) {
      String selectedEngine;
      switch(selected) {
      case 0:
         if(this.nativeHls) {
            selectedEngine = "NATIVE-HLS";
         } else {
            selectedEngine = "NATIVE";
         }
         break;
      case 1:
         selectedEngine = "DNA";
         break;
      case 2:
         selectedEngine = "FFMPEG-MUX";
         break;
      case 3:
         selectedEngine = "CHROME-CAST";
         break;
      case 4:
         selectedEngine = "NATIVE-SPEC";
         break;
      default:
         selectedEngine = "ERROR";
      }

      return selectedEngine;
   }

   public int indexFor(EngineFallbackStage fbType) {
      int retIndex;
      if(fbType == EngineFallbackStage.MainEngineSelection) {
         retIndex = this.mainIndex;
      } else {
         retIndex = this.fallbackIndex;
      }

      return retIndex;
   }

   public void set(int mIndex, int fIndex, boolean forced) {
      this.mainIndex = mIndex;
      this.fallbackIndex = fIndex;
      this.forced = forced;
   }

   public boolean hasPendingChange() {
      boolean changed;
      if(this.mainIndex != this.fallbackIndex) {
         changed = true;
      } else {
         changed = false;
      }

      return changed;
   }

   public String describe(EngineFallbackStage fbType) {
      return this.engine.getName() + "->" + this.engineName(this.indexFor(fbType)) + ": " + (this.statusText==null?"":this.statusText) + ": " + this.attempt;
   }

   public boolean isForced() {
      return this.forced;
   }
}
