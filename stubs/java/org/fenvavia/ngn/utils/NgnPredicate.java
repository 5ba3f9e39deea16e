// Stand-in for the SIP engine's predicate over sessions and history events.
package org.fenvavia.ngn.utils;

import java.util.Map;

public interface NgnPredicate<T> {
	boolean apply(T object);
	Map<String, String> getArguments();
}
