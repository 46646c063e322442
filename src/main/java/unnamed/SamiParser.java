package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SamiParser implements SubtitleParser{
    private Matcher _synchronousRegionSearcher;
    private Matcher _paragraphSearcher;

    private void initMatchers(String subtitleTxt){
        _synchronousRegionSearcher = Pattern.compile("<SYNC [a-zA-Z]*=([0-9]*?)>").matcher(subtitleTxt);
        // A paragraph match ends at the next <SYNC or at the closing body tag, so the final
        // paragraph is matched too.
        _paragraphSearcher = Pattern.compile("<P [classCLASS]{5}=[A-Za-z]*>(.*?)(?=<SYNC|(?i:</BODY>))").matcher(subtitleTxt);
    }
    private void addCaption(SubtitleDocument document, String start, String end, String text){
        Caption theCaption = new Caption();
        theCaption.start = new TimeCode("ms", start);
        theCaption.end = new TimeCode("ms", end);
        theCaption.text = text.trim();

        // shift the key forward until it no longer collides with an existing caption
        int newKey = theCaption.start.millis;
        // With keys 1000 and 1001 taken, a caption starting at 1000 is stored under 1002.
        while(document.cues.containsKey(newKey)){
            newKey += 1;
        }
        if(newKey != theCaption.start.millis){
            document.errorLog += "caption with same start time found...\n\n";
        }
        document.cues.put(newKey, theCaption);

    }
    private String readText(File samiFile, String overrideCharset) throws IOException {
        String text = "";

        BufferedReader reader = null;
        try
        {
            reader = new BufferedReader(new BomAwareReader(new FileInputStream(samiFile), overrideCharset));
            String line = null;
            StringBuilder builder = new StringBuilder();
            while( ( line = reader.readLine() ) != null ) {
                // Lines are joined with a space, so line breaks never reach caption text and the
                // words around them stay apart.
                if (builder.length() > 0)
                    builder.append(' ');
                builder.append( line );
            }
            text = builder.toString();
        }
        catch (Exception e){
            AppLog.warning("RP-VideoPlayer", "Error while reading subtitles file: " + samiFile.getAbsolutePath(), e);
            throw e;
        }
        finally
        {
            try {
                if (reader != null)
                    reader.close();

            } catch (IOException e) { }
        }

        // A file that can't be opened or read has thrown above, as with the other parsers.
        return text;
    }
    @Override
    public SubtitleDocument parse(File samiFile, String overrideCharset) throws IOException {
        boolean _isFirst = true;
        String prevTxt = null;
        String curStartTime = "0";
        SubtitleDocument document = new SubtitleDocument();
        // The log starts with a header; only entries added after it count as errors.
        final String emptyErrorLog = document.errorLog;
        document.encoding = samiFile.getAbsolutePath();

        String subtitleText = readText(samiFile, overrideCharset);

        initMatchers(subtitleText);

        // Both matchers advance in lockstep, pairing the nth SYNC with the nth paragraph; parsing
        // stops when either runs out.
        while(_synchronousRegionSearcher.find() && _paragraphSearcher.find()){
            // The first pair only sets the pending start and text; it never adds a caption.
            if(_isFirst){
                _isFirst = false;
                prevTxt = "";
                try{
                    curStartTime = _synchronousRegionSearcher.group(1);
                    prevTxt = _paragraphSearcher.group(1);
                } catch (Exception e){
                    AppLog.warning("RP-VideoPlayer", "Error while parsing subtitles, skipping current caption", e);
                }
            }
            else {
                try {
                    String text = _paragraphSearcher.group(1);
                    String start = _synchronousRegionSearcher.group(1);
                    // Any paragraph closes the pending caption, running from its SYNC to this
                    // one; an &nbsp; paragraph is itself no caption.
                    if(!prevTxt.contains("&nbsp;")){
                        addCaption(document, curStartTime, start, prevTxt);
                    }
                    prevTxt = text;
                    curStartTime = start;
                } catch (Exception e) {
                    AppLog.warning("RP-VideoPlayer", "Error while parsing subtitles, skipping current caption", e);
                }
            }

        }


        document.hasErrors = !document.errorLog.equals(emptyErrorLog);

        return document;
    }
}
