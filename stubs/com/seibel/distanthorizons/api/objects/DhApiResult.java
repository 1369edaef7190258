// Stand-in for Distant Horizons' API call result (com.seibel.distanthorizons.api.objects): success flag and payload.
package com.seibel.distanthorizons.api.objects;

public class DhApiResult<T> {
    public final boolean success;
    public final T payload;

    public DhApiResult(boolean success, T payload) {
        this.success = success;
        this.payload = payload;
    }
}
