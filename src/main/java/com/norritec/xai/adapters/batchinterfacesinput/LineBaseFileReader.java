package com.norritec.xai.adapters.batchinterfacesinput;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

/**
 * Reads an upload file line by line in the encoding named after "?enc=?" in the file name, or in
 * the platform's default encoding when none is named.
 */
public class LineBaseFileReader
{
    private BufferedReader oReader;

    /**
     * An encoding name the platform does not know throws an unchecked IllegalArgumentException
     * (UnsupportedCharsetException or IllegalCharsetNameException).
     */
    public LineBaseFileReader(InputStream pInputStream , String pExpectedEncoding)
    {
        Charset charset = (pExpectedEncoding == null) ? Charset.defaultCharset() : Charset.forName(pExpectedEncoding);
        oReader = new BufferedReader(new InputStreamReader(pInputStream , charset));
    }

    /**
     * Returns the next line without its line terminator, or null at the end of the file.
     */
    public String readLine() throws IOException
    {
        return oReader.readLine();
    }

    public void close() throws IOException
    {
        oReader.close();
    }
}
