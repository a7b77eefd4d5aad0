/*
 * Callback through which Client and Server hand each parsed event, together with a reply stream,
 * to handling code.
 */
package com.mireren.remote.communication;

import java.io.OutputStream;

public interface EventProceedInterface {

	int Proceed(WltScreenEvent event, OutputStream os);
}
