package com.altarel.IMP.suggestedstories;

import com.altarel.IMP.configuration.AppSettings;

import java.util.List;

/**
 * Suggested stories the user dismissed, by their RealTimes URI; such stories are not suggested
 * again. The list is kept in the settings.
 */
public final class StoryFilter
{
    private static final String KEY = "suggested.stories.excluded";

    private StoryFilter()
    {
    }

    public static synchronized boolean isExcluded(String realTimesUri)
    {
        if (realTimesUri == null)
        {
            return false;
        }
        List<String> excluded = AppSettings.getStringList(KEY);
        return excluded != null && excluded.contains(realTimesUri);
    }
}
