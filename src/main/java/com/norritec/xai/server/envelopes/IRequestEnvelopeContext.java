package com.norritec.xai.server.envelopes;

/**
 * What an envelope handler keeps of one request between its calls.
 */
public interface IRequestEnvelopeContext {
}
