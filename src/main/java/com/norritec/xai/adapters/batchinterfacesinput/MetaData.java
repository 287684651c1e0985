package com.norritec.xai.adapters.batchinterfacesinput;

/**
 * Metadata of one schema field, as DataAtts and DBFileBrowser collect it: the slash-joined field
 * name, the schema type, the maximum length (0 where not read), whether the field is required and
 * its default value.
 */
public class MetaData
{
    public String  oFieldName;
    public String  oFieldType;
    public int     oFieldLength;
    public boolean oFieldRequired;
    public String  oDefaultValue;

    public MetaData(String pFieldName , String pFieldType , int pFieldLength , boolean pFieldRequired , String pDefaultValue)
    {
        oFieldName     = pFieldName;
        oFieldType     = pFieldType;
        oFieldLength   = pFieldLength;
        oFieldRequired = pFieldRequired;
        oDefaultValue  = pDefaultValue;
    }
}
