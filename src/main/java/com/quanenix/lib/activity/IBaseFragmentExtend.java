/*
 * Extends the shared screen-flow contract with a view-creation hook that also receives a tag
 * string.
 */
package com.quanenix.lib.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

interface IBaseFragmentExtend extends IBaseExtend {

    View onCreateView(LayoutInflater inflater, ViewGroup container,
                      Bundle savedInstanceState, String TAG);

}
