/*
 * Reports a sync's outcome: the records posted and deleted, or an error message.
 */
package com.dorbefen.locationmanager.adapter.callback;

import com.dorbefen.locationmanager.data.LocationModel;

import java.util.List;

public interface TSSyncCallback {
    void onSuccess(List<LocationModel> records);

    void onFailure(String error);
}
