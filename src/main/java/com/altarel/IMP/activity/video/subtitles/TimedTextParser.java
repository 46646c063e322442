package com.altarel.IMP.activity.video.subtitles;

import java.io.File;
import java.io.IOException;

/**
 * All subtitle parsers should implement this to parse a subtitle file and to write a subtitle file. The base interface
 * for all supported formats.
 */
public interface TimedTextParser {
 
    /**
     * Parse the timed text file.
     *
     * @param encoding the encoding for creating Strings.
     * @return the data file structure with all the captions.
     * @throws FatalParsingException if there is a fatal error that prevents you from recovering.
     * @throws IOException if there is a file access error.
     */
    TimedTextObject parseFile(File timedTextFile, String encoding) throws FatalParsingException, IOException;
 
 
    /** Should do the internal work of toFile and return a string. */
    Object toFile(TimedTextObject tto);
}
