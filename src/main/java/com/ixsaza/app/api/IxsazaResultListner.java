/*
 * Receives a request's outcome: callBack gets the result, exception the failure.
 */
package com.ixsaza.app.api;

public interface IxsazaResultListner {
	public void callBack(IxsazaResult<?> oolaResult);
	public void exception(Exception e);
}
