/*
 * Flattens a sectioned navigation menu into one sequence of ListView rows. setMenu walks the
 * sections once and files each row index either as a heading string in mSectionHeadingPointers or
 * as a link in mSectionItemPointers. getItem, getItemViewType and getView all decide a row's kind
 * by checking the heading map first. Link rows (type 0) are recycled and styled from KurogoSite
 * theme data. Heading rows (type 1) are inflated anew on each call, as a blank spacer for an empty
 * heading and as a text heading otherwise. The row view's tag carries the link URL.
 */
package welbemex.kurogo.navigation.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import welbemex.kurogo.R;
import welbemex.kurogo.kgourl.KGOURL;
import welbemex.kurogo.navigation.data.KGOMenuInterface;
import welbemex.kurogo.navigation.data.KGOMenuSection;
import welbemex.kurogo.navigation.data.KGONavigationLink;
import welbemex.kurogo.site.KurogoSite;
import welbemex.kurogo.site.SiteTheme;

public class KGOMenuAdapter extends BaseAdapter {
    public static final String TAG = KGOMenuAdapter.class.getSimpleName();

    /**
     * Sparse maps, because heading rows and link rows interleave; each index from 0 to mNumRows -
     * 1 is in exactly one of the two.
     */
    private SparseArray<String> mSectionHeadingPointers;
    private SparseArray<KGONavigationLink> mSectionItemPointers;
    private int mNumRows;
    /**
     * Pressed rows use the selected link color and all other states use the plain link color; null
     * when no theme is loaded, leaving the layout's color.
     */
    private ColorStateList mTextColor;
    /**
     * Selects the tag key in getView: left_drawer_list for a list menu, the view's default tag
     * otherwise.
     */
    private final boolean isListMenu;

    public KGOMenuAdapter(KGOMenuInterface menu, boolean listMenu) {
        setMenu(menu);
        isListMenu = listMenu;
    }

    /**
     * Example: section "A" with 2 links, a section with null heading and 1 link, and section "C"
     * with 0 links give row 0 "A", rows 1-2 links, row 3 "" spacer, row 4 link; "C" adds nothing,
     * so 5 rows. Each section's mLinks must be non-null, and its items must be KGONavigationLink.
     */
    private void setMenu(KGOMenuInterface menu) {
        mNumRows = 0;
        mSectionHeadingPointers = new SparseArray<String>();
        mSectionItemPointers = new SparseArray<KGONavigationLink>();

        SparseBooleanArray sectionRows = new SparseBooleanArray();

        if (menu != null) {
            List<KGOMenuSection> sections = menu.getSections();
            if (sections != null) {
                for (KGOMenuSection section : sections) {
                    String heading = section.mHeading;
                    List<?> items = section.mLinks;

                    if (items.size() > 0) {
                        // A null heading becomes an empty spacer row unless no row exists yet, so
                        // the list never opens with a blank separator.
                        if (heading != null || mNumRows > 0) {
                            if (heading == null) {
                                heading = "";
                            }

                            mSectionHeadingPointers.put(mNumRows, heading);
                            mNumRows++;
                        }
                        for (int i = 0; i < items.size(); i++) {
                            mSectionItemPointers.put(mNumRows, (KGONavigationLink) items.get(i));
                            mNumRows++;
                        }
                        sectionRows.put(mNumRows - 1, true);
                    }
                }
            }
        }

        SiteTheme theme = KurogoSite.getThemeData();
        if (theme == null) {
            Log.w(TAG, "menu adapter got null theme");
            mTextColor = null;
        } else {
            // A ColorStateList takes the first state set that matches, and the empty set matches
            // any state, so it has to stay last.
            mTextColor = new ColorStateList(
                    new int[][] {
                            new int[] {android.R.attr.state_pressed},
                            new int[0]
                    },
                    new int[] {theme.mNavmenuLinkSelectedColor, theme.mNavmenuLinkColor}
            );
        }
    }

    public int getCount() {
        return mNumRows;
    }

    public Object getItem(int position) {
        String heading = mSectionHeadingPointers.get(position);
        if (heading != null) {
            return heading;
        } else {
            return mSectionItemPointers.get(position);
        }
    }

    public long getItemId(int position) {
        return position;
    }

    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Returns 1 for heading rows and 0 for link rows; any new type must stay below
     * getViewTypeCount's 2.
     */
    public int getItemViewType(int position) {
        String heading = mSectionHeadingPointers.get(position);
        if (heading != null) {
            return 1;
        } else {
            return 0;
        }
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final int viewType = getItemViewType(position);

        View view = null;
        SiteTheme theme = KurogoSite.getThemeData();
        Context context = parent.getContext();
        switch (viewType) {
            case 0:
                // menu items
                if (convertView != null && convertView.findViewById(R.id.navmenuItemTitle) != null) {
                    view = convertView;
                } else {

                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.navmenu_item, null);

                    TextView titleView = (TextView) view.findViewById(R.id.navmenuItemTitle);
                    if (mTextColor != null) {
                        titleView.setTextColor(mTextColor);
                    }
                    if (theme != null) {
                        titleView.setTextSize(theme.mBaseFontSize);
                        view.setBackgroundColor(theme.mNavmenuListBackgroundColor);
                        TextView subtitleView = ((TextView) view.findViewById(R.id.navmenuItemSubtitle));
                        subtitleView.setTextColor(theme.mNavmenuSecondaryTextColor);
                        // The subtitle is three quarters of the base font size, rounded; for
                        // example, base 16 gives 12.
                        subtitleView.setTextSize(Math.round(theme.mBaseFontSize * 0.75));
                    }
                }

                KGONavigationLink item = (KGONavigationLink) getItem(position);
                ImageView imageView = (ImageView) view.findViewById(R.id.navmenuItemIcon);
                KGOURL imgSource = item.mIconURL;
                View textContainer = view.findViewById(R.id.navMenuTextContainer);
                if (imgSource != null) {
                    Picasso.get().load(imgSource.getExternalString()).into(imageView, null);
                    imageView.setVisibility(View.VISIBLE);
                    if (item.mImageAlt != null) {
                        imageView.setContentDescription(item.mImageAlt);
                    }
                    // With an icon, left padding is set equal to the right padding; without one,
                    // it uses navListItemTextHorizontalPadding and the icon is hidden.
                    textContainer.setPadding(textContainer.getPaddingRight(), textContainer.getPaddingTop(), textContainer.getPaddingRight(), textContainer.getPaddingBottom());
                } else {
                    textContainer.setPadding((int) context.getResources().getDimension(R.dimen.navListItemTextHorizontalPadding), textContainer.getPaddingTop(), textContainer.getPaddingRight(), textContainer.getPaddingBottom());
                    imageView.setVisibility(View.GONE);
                }

                ((TextView) view.findViewById(R.id.navmenuItemTitle)).setText(item.mTitle);
                TextView subtitleView = ((TextView) view.findViewById(R.id.navmenuItemSubtitle));
                String subtitle = item.mSubtitle;
                if (!TextUtils.isEmpty(subtitle)) {
                    subtitleView.setText(subtitle);
                    subtitleView.setVisibility(View.VISIBLE);
                } else {
                    subtitleView.setVisibility(View.GONE);
                }

                // The link URL is stored as the view tag, under the left_drawer_list key for a
                // list menu and as the plain tag otherwise.
                if (isListMenu) {
                    view.setTag(R.id.left_drawer_list, item.mURL);
                } else {
                    view.setTag(item.mURL);
                }

                break;
            case 1:
                // menu section
                String label = (String) this.getItem(position);

                // An empty label, including a null heading turned into "", gives a non-focusable
                // spacer that is three standard paddings tall when a theme is loaded.
                if (TextUtils.isEmpty(label)) {
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.navmenu_section_empty, null);
                    view.setFocusable(false);
                    view.setFocusableInTouchMode(false);

                    if (theme != null) {
                        view.setMinimumHeight((int) (theme.mStandardPadding * 3));
                        view.setBackgroundColor(theme.mNavmenuBackgroundColor);
                    }
                } else {
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.navmenu_section_heading, null);
                    int hpad = (int) context.getResources().getDimension(R.dimen.navListItemTextHorizontalPadding);

                    if (theme != null) {
                        ((TextView) view).setTextColor(theme.mNavmenuTextColor);
                        view.setBackgroundColor(theme.mNavmenuBackgroundColor);
                        // Top padding is three standard paddings; for example, a standard padding
                        // of 8 gives 24, with the nav list dimension on the other sides.
                        view.setPadding(hpad, theme.mStandardPadding * 3, hpad, hpad);
                    }
                    ((TextView) view).setText((String) this.getItem(position));
                    view.setFocusable(true);
                    view.setFocusableInTouchMode(true);
                }
                break;
            // getItemViewType returns only 0 or 1, so this branch is not reached by the shown
            // code; it returns null.
            default:
                Log.e(TAG, "Problem in drawer adapter - view type out of bounds");
                return null;
        }
        return view;
    }


}
