package com.prilenex.robotic.bellinofree.manual;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prilenex.robotic.bellinofree.R;

/**
 * Shows the sentences that the bot understands. MainActivity shows and hides its view.
 */
public class CommandsFragment extends Fragment {

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // attachToRoot is false because the fragment manager adds the returned view to the container
    // itself.
    return inflater.inflate(R.layout.fragment_commands, container, false);
  }
}
