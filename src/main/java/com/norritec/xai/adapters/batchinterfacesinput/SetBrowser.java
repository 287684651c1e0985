/*
 * Declares a record-by-record reader over an input file: open it, call next for each record, turn
 * each record into XML with visitSchema against a schema node, then close it.
 */
package com.norritec.xai.adapters.batchinterfacesinput;

import com.norritec.xai.common.XAI_Exception;
import com.norritec.xai.schema.ISchemaNode;

import java.util.Vector;

/**
 * This is an interface for different kinds of file browser
 */
public interface SetBrowser 
{
    public void close() ;

    public boolean getEOF() ;

    /**
     * In SequentialFileBrowser, next returns false at end of file, after which getEOF reports
     * true.
     */
    public boolean next() throws  XAI_Exception;

    public void open( String pFileName , String pExpectedCharEncoding) throws  XAI_Exception;

    public String visitSchema(ISchemaNode cNode, Vector vIndex) throws XAI_Exception;
}
