package com.jalvelio.cloud;

import java.util.stream.Stream;

public interface MultiServerRequestFactory {
	/**
	 * Create a {@link Stream} of prepared requests.
	 * @return a {@link Stream} of prepared requests.
	 */
	Stream<SingleServerRequestFactory> create();
	
	public static MultiServerRequestFactory from(SingleServerRequestFactory singleServerRequestFactory) {
		// Wraps one factory as a single-element stream.
		return () -> Stream.of(singleServerRequestFactory);
	}
}
