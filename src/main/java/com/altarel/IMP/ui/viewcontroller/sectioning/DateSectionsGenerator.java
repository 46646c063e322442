/*
 * Groups entities into one section per calendar month of a chosen date property. The key is year
 * and month, so neighbouring entities from the same month share a section, and the title is the
 * localized month name and year of the section's first entity.
 */
package com.altarel.IMP.ui.viewcontroller.sectioning;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.PropertyKey;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One section per month of a date property (creation, addition or modification date).
 */
final class DateSectionsGenerator extends KeyedSectionsGenerator {
    private final PropertyKey dateProperty;
    /**
     * The fixed US locale keeps keys the same in every locale, since the base class only compares
     * keys for equality.
     */
    private final SimpleDateFormat keyFormat = new SimpleDateFormat("yyyy-MM", Locale.US);
    private final SimpleDateFormat titleFormat = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());

    DateSectionsGenerator(PropertyKey dateProperty) {
        this.dateProperty = dateProperty;
    }

    private Date dateOf(MediaEntity entity) {
        Object value = entity.getProperty(dateProperty);
        if (value instanceof Date) {
            return (Date) value;
        }
        // A Number is read as milliseconds since the epoch; any other value, null included, gives
        // no date, so the entity lands in the empty-keyed, empty-titled section.
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        return null;
    }

    @Override
    String sectionKey(MediaEntity entity) {
        Date date = dateOf(entity);
        return date != null ? keyFormat.format(date) : null;
    }

    @Override
    String sectionTitle(String key, MediaEntity first) {
        Date date = dateOf(first);
        return date != null ? titleFormat.format(date) : "";
    }

    @Override
    Object sectionDate(MediaEntity first) {
        return dateOf(first);
    }
}
