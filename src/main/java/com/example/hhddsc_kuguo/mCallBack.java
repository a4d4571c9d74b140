/*
 * Result callback: onSuccess gets the value, onError a status code and message.
 */
package com.example.hhddsc_kuguo;

public interface mCallBack<T> {

	void onSuccess(T t);

	void onError(int code, String message);
}
