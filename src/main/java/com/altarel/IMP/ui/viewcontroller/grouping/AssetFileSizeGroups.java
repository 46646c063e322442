/*
 * Builds a fixed list of fifteen file-size groups, each pairing a label string resource with a
 * byte threshold. The thresholds fall from 4096 MiB to 1 MiB and end with 0 and -1.
 */
package com.altarel.IMP.ui.viewcontroller.grouping;

import com.altarel.RealPlayerCloud.R;

import java.util.ArrayList;

public class AssetFileSizeGroups extends ArrayList<FileSizeGroup> {
    private static final long serialVersionUID = 1L;

    public AssetFileSizeGroups() {
        // The long factor makes the final multiplication 64-bit: 4096 * 1024 = 4194304 as an int,
        // then times 1024L gives 4294967296, which is beyond the int range.
        add(new FileSizeGroup(R.string.afsgr_size_grouping_1, 4096 * 1024 * 1024L));
        add(new FileSizeGroup(R.string.afsgr_size_grouping_2, 3072 * 1024 * 1024L));
        add(new FileSizeGroup(R.string.afsgr_size_grouping_3, 2048 * 1024 * 1024L));
        add(new FileSizeGroup(R.string.afsgr_size_grouping_4, 1024 * 1024 * 1024L));
        add(new FileSizeGroup(R.string.afsgr_size_grouping_5, 750 * 1024 * 1024L));
        add(new FileSizeGroup(R.string.afsgr_size_grouping_6, 500 * 1024 * 1024L));
        add(new FileSizeGroup(R.string.afsgr_size_grouping_7, 250 * 1024 * 1024L));
        add(new FileSizeGroup(R.string.afsgr_size_grouping_8, 100 * 1024 * 1024L));
        add(new FileSizeGroup(R.string.afsgr_size_grouping_9, 50 * 1024 * 1024L));
        add(new FileSizeGroup(R.string.afsgr_size_grouping_10, 25 * 1024 * 1024L));
        add(new FileSizeGroup(R.string.afsgr_size_grouping_11, 10 * 1024 * 1024L));
        add(new FileSizeGroup(R.string.afsgr_size_grouping_12, 5 * 1024 * 1024L));
        add(new FileSizeGroup(R.string.afsgr_size_grouping_13, 1 * 1024 * 1024L));
        add(new FileSizeGroup(R.string.afsgr_size_grouping_14, 0L));
        add(new FileSizeGroup(R.string.afsgr_size_grouping_15, -1L));
    }
}
