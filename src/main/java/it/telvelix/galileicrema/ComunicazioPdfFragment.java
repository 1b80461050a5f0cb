/*
 * An empty Fragment subclass that adds no fields, methods or overrides.
 */
package it.telvelix.galileicrema;

import androidx.fragment.app.Fragment;

public class ComunicazioPdfFragment extends Fragment {
}
