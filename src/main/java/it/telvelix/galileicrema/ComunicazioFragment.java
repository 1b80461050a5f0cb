/*
 * Lists Comunicazione items in a ListView and offers a search box whose suggestions filter them by
 * title or subject line. The loader is asked for the items whenever the view is created and
 * answers through onComunicazioLoaded. That callback fills the list, refreshes suggestionsArray
 * (the list shared with the current SuggestAdapter) and stores the full array in lastArrayCache.
 * Typing rebuilds suggestionsArray from lastArrayCache, and suggestion rows read their items from
 * it by cursor position. Tapping a list row or a suggestion opens WebPdfFragment in R.id.container
 * with the item's file name and year.
 */
package it.telvelix.galileicrema;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class ComunicazioFragment extends Fragment implements ComunicazioLoader.onComunicazioLoadedInterface, SearchView.OnQueryTextListener {

    /**
     * Columns of the suggestion cursor; CursorAdapter needs the _id column. DEFAULT only seeds the
     * row buffer before each row overwrites it.
     */
    private static final String DEFAULT = "default";
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_TERM = "term";
    private ComunicazioLoader comunicazioLoader = new ComunicazioLoader();
    private ListView listView;
    private TextView errorTextView;
    private ProgressBar loadingBar;
    /**
     * Full result of the last load, null until the first one arrives; onQueryTextChange filters
     * from it.
     */
    private ArrayList<Comunicazione> lastArrayCache;
    private SearchView searchView;
    private SuggestAdapter suggestionsAdapter;
    /**
     * Final because each SuggestAdapter keeps a reference to this same list and reads its rows
     * from it by position, so the list is cleared and refilled rather than replaced.
     */
    private final ArrayList<Comunicazione> suggestionsArray = new ArrayList<>();

    public ComunicazioFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_comunicazio, container, false);

        listView = (ListView) view.findViewById(R.id.comunicazio_list);
        errorTextView = (TextView) view.findViewById(R.id.comunicazio_error_text);
        loadingBar = (ProgressBar) view.findViewById(R.id.comunicazio_progress);

        // Starts the load at each view creation; until it answers, only the progress bar is
        // visible.
        comunicazioLoader.getComunicazioni(this);

        listView.setVisibility(View.INVISIBLE);
        errorTextView.setVisibility(View.INVISIBLE);
        loadingBar.setVisibility(View.VISIBLE);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Items come from the adapter set in onComunicazioLoaded. The PDF fragment is
                // added on top of the container and pushed on the back stack, so back returns to
                // this list.
                Comunicazione thisComunicazione = (Comunicazione) parent.getAdapter().getItem(position);

                Fragment fragment = new WebPdfFragment();

                Bundle args = new Bundle();
                args.putString(WebPdfFragment.FILENAME_KEY, thisComunicazione.getFile());
                args.putString(WebPdfFragment.YEAR_KEY, "" + thisComunicazione.getAnno());
                fragment.setArguments(args);

                getFragmentManager()
                        .beginTransaction()
                        .add(R.id.container, fragment)
                        .addToBackStack("PdfView")
                        .commit();
            }
        });

        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_comunicazio, menu);

        MenuItem item = menu.findItem(R.id.circolari_action_search);
        // Kept in a field so later loads and query changes can swap its suggestion adapter. Before
        // the menu exists searchView is null, and onComunicazioLoaded skips that step.
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
        searchView.setOnQueryTextListener(this);

        this.searchView = searchView;

        // Suggestions start from whatever suggestionsArray holds now, which is empty if the load
        // has not finished.
        MatrixCursor cursor = getCursor(suggestionsArray);
        suggestionsAdapter = new SuggestAdapter(searchView.getContext(), cursor, suggestionsArray);
        searchView.setSuggestionsAdapter(suggestionsAdapter);
        suggestionsAdapter.notifyDataSetChanged();

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onComunicazioLoaded(final ArrayList<Comunicazione> comunicazio) {
        // Read once, since the fragment may detach while this runs off the UI thread.
        final Activity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                suggestionsArray.clear();
                suggestionsArray.addAll(comunicazio);

                if (searchView != null) {
                    MatrixCursor cursor = getCursor(suggestionsArray);
                    suggestionsAdapter = new SuggestAdapter(searchView.getContext(), cursor, suggestionsArray);
                    searchView.setSuggestionsAdapter(suggestionsAdapter);
                    suggestionsAdapter.notifyDataSetChanged();
                }

                // An empty result shows the error text instead of the list; the adapter is set
                // either way.
                if (comunicazio.size() != 0) {
                    listView.setVisibility(View.VISIBLE);
                    errorTextView.setVisibility(View.INVISIBLE);
                    loadingBar.setVisibility(View.INVISIBLE);
                } else {
                    listView.setVisibility(View.INVISIBLE);
                    errorTextView.setVisibility(View.VISIBLE);
                    loadingBar.setVisibility(View.INVISIBLE);
                }

                listView.setAdapter(new ComunicazioAdapter(listView.getContext(),
                        0, comunicazio));
            }
        });
        // Assigned after posting the UI update. Until a load has finished, onQueryTextChange
        // returns without touching the suggestions.
        lastArrayCache = comunicazio;
    }

    /**
     * Builds one row per item, with _id equal to its index and the item itself in the term column.
     * A row's cursor position therefore equals the item's index in the given list, and an empty
     * list yields a cursor with no rows.
     */
    private MatrixCursor getCursor(ArrayList<Comunicazione> comunicazioni) {
        String[] columns = new String[]{COLUMN_ID, COLUMN_TERM};
        Object[] temp = new Object[]{0, DEFAULT};

        MatrixCursor cursor = new MatrixCursor(columns);

        for (int i = 0; i < comunicazioni.size(); i++) {
            temp[0] = i;
            temp[1] = comunicazioni.get(i);
            cursor.addRow(temp);
        }
        return cursor;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        return false;
    }

    /**
     * Matches a case-insensitive substring in the title or the subject line; an empty query keeps
     * every item, and "gita" would match a title "Gita di classe". Each change builds a new cursor
     * and adapter to replace the old ones, and returning true marks the change as handled.
     */
    @Override
    public boolean onQueryTextChange(String s) {
        if (lastArrayCache == null) return true;
        suggestionsArray.clear();
        for (int i = 0; i < lastArrayCache.size(); i++) {
            if (lastArrayCache.get(i).getTitolo().toLowerCase().contains(s.toLowerCase()) ||
                    lastArrayCache.get(i).getOggetto().toLowerCase().contains(s.toLowerCase())) {
                suggestionsArray.add(lastArrayCache.get(i));
            }
        }
        MatrixCursor cursor = getCursor(suggestionsArray);
        suggestionsAdapter = new SuggestAdapter(searchView.getContext(), cursor, suggestionsArray);
        searchView.setSuggestionsAdapter(suggestionsAdapter);
        suggestionsAdapter.notifyDataSetChanged();

        return true;
    }

    /**
     * Binds suggestion rows from the shared list by cursor position, not from cursor columns. Each
     * bound row gets its position as tag and this adapter as click listener.
     */
    private class SuggestAdapter extends CursorAdapter implements View.OnClickListener {
        private final ArrayList<Comunicazione> mObjects;
        private final LayoutInflater mInflater;
        private TextView searchTerm;
        private TextView objectView;

        public SuggestAdapter(Context context, Cursor c, ArrayList<Comunicazione> comunicazioni) {
            super(context, c, 0);
            mObjects = comunicazioni;
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            View v = mInflater.inflate(R.layout.comunicazio_search_adapter,
                    viewGroup, false);
            searchTerm = (TextView) v.findViewById(R.id.comunicazio_suggestion_title);
            objectView = (TextView) v.findViewById(R.id.comunicazio_suggestion_object);
            return v;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            searchTerm = (TextView) view.findViewById(R.id.comunicazio_suggestion_title);
            objectView = (TextView) view.findViewById(R.id.comunicazio_suggestion_object);

            int pos = cursor.getPosition();

            // The cursor was built from the list at an earlier moment, and the shared list may
            // since have been cleared or refilled, so positions past its current size are left
            // unbound.
            if (cursorInBounds(pos)) {
                Comunicazione comunicazione = mObjects.get(pos);
                searchTerm.setText(comunicazione.getTitolo());
                objectView.setText(comunicazione.getOggetto());
                view.setTag(pos);
                view.setOnClickListener(this);
            }
        }

        private boolean cursorInBounds(int position) {
            return position < mObjects.size();
        }

        @Override
        public void onClick(View view) {
            // Reads the position from the tag set in bindView. It is checked again because the
            // shared list can shrink between binding and the click.
            int adapterPosition = (Integer) view.getTag();
            if (cursorInBounds(adapterPosition)) {
                Comunicazione thisComunicazione = mObjects.get(adapterPosition);
                Fragment fragment = new WebPdfFragment();

                Bundle args = new Bundle();
                args.putString(WebPdfFragment.FILENAME_KEY, thisComunicazione.getFile());
                args.putString(WebPdfFragment.YEAR_KEY, "" + thisComunicazione.getAnno());
                fragment.setArguments(args);

                // Unlike the list tap, this replaces the container's content before pushing the
                // transaction on the back stack.
                getFragmentManager()
                        .beginTransaction()
                        .replace(R.id.container, fragment)
                        .addToBackStack("PdfView")
                        .commit();
            }
        }
    }

    /**
     * Passes resource 0 because getView inflates its own layout, reusing convertView when given.
     * Each row shows the title, the subject line and the protocol number.
     */
    private class ComunicazioAdapter extends ArrayAdapter<Comunicazione> {
        public ComunicazioAdapter(final Context context, final int resource, final ArrayList<Comunicazione> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View contentView = convertView;
            if (contentView == null) {
                contentView = LayoutInflater.from(getContext()).inflate(R.layout.comunicazio_adapter_view, parent, false);
            }

            final TextView comunicazioTitle = contentView.findViewById(R.id.comunicazio_adapter_title);
            final TextView comunicazioObject = contentView.findViewById(R.id.comunicazio_adapter_object);
            final TextView comunicazioId = contentView.findViewById(R.id.comunicazio_adapter_id);

            comunicazioTitle.setText(getItem(position).getTitolo());

            comunicazioObject.setText(getItem(position).getOggetto());

            comunicazioId.setText(Integer.toString(getItem(position).getNprotocollo()));

            return contentView;
        }
    }
}
