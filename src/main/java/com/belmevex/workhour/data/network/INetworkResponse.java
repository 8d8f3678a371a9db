package com.belmevex.workhour.data.network;

/**
 * A server answer, delivered on a background thread: data, or null with the error in err.
 */
public interface INetworkResponse<T> {
    void data(T data, String err);
}
