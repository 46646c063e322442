package com.altarel.IMP.activity.video.subtitles;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;

/**
 * A parser of a subtitle text file that is read, not written: the file is opened in the given charset and
 * read by the format's parse; the result is built once the file is closed.
 */
abstract class TextParser implements TimedTextParser {

    @Override
    public TimedTextObject parseFile(File file, String encoding) throws FatalParsingException, IOException {
        TimedTextObject tto = new TimedTextObject();
        tto.fileName = file.getAbsolutePath();
        BufferedReader br = ParserSRT.open(file, encoding);
        try {
            parse(br, tto);
        } finally {
            br.close();
        }
        tto.built = true;
        return tto;
    }

    /** Reads the captions of the open file into tto. */
    protected abstract void parse(BufferedReader br, TimedTextObject tto) throws FatalParsingException, IOException;

    @Override
    public String[] toFile(TimedTextObject tto) {
        throw new UnsupportedOperationException();
    }
}
