/*
 * Empty fragment with no layout, views or behaviour of its own.
 */
package com.torbebex.wicardcl;

import androidx.fragment.app.Fragment;

public class PlaceholderFragment extends Fragment   {
}
