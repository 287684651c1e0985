package com.norritec.xai.adapters.batchinterfacesinput;

/**
 * Adapter context of CISBatchInterfacesInput, made by its init method. The adapter keeps no
 * state between requests, so the context holds nothing.
 */
public class BatchInterfacesInputAdapterContext
{
}
