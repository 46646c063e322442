package com.altarel.IMP.ui.viewcontroller.sectioning;

import android.content.Context;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaQueryOptions;
import com.altarel.IMP.ui.viewcontroller.MediaContentSortDescriptor;

import java.util.List;

/**
 * Media item sections generator.
 */
public abstract class SectionsGenerator
{
    /**
     * The <code>Type</code> enum specifies the possible sections types.
     */
    public enum Type {
        FILE_SIZE,
        GENRE,
        TITLE,
        LOCATION,
        CREATED_DATE_LOCATION,
        ADDED_DATE_LOCATION,
        MOD_DATE_LOCATION
    }

    /**
     * Returns a {@link MediaQueryOptions} based on the sections type of the
     * specified sort descriptor.
     *
     * @param  descriptor  the sort descriptor
     *
     * @return  the {@link MediaQueryOptions} appropriate for the sections type
     */
    public static MediaQueryOptions createSortSpec(MediaContentSortDescriptor descriptor) {
        if (descriptor != null) {
            Type type = getSectionType(descriptor);

            if (type != null) {
                return createSortSpecForType(type);
            }
        }

        // Used when the descriptor is null or its sort field maps to no section type. The result
        // carries no sort fields.
        return new MediaQueryOptions(0);
    }

    /**
     * Maps a sort field code to a section type, returning null for unlisted codes. The descriptor
     * must be non-null; generateSections passes it here unchecked.
     */
    public static Type getSectionType(MediaContentSortDescriptor descriptor) {
        Type type;

        // sort field codes of the descriptor
        switch (descriptor.getSortField()) {
        case 3:
            type = Type.TITLE;
            break;
        case 7:
            type = Type.GENRE;
            break;
        case 5:
            type = Type.FILE_SIZE;
            break;
        case 1:
            type = Type.ADDED_DATE_LOCATION;
            break;
        case 0:
            type = Type.CREATED_DATE_LOCATION;
            break;
        case 6:
            type = Type.MOD_DATE_LOCATION;
            break;
        case 4:
            type = Type.LOCATION;
            break;
        // Codes not listed, such as 2 or anything above 7, yield null. Callers treat null as "no
        // sections".
        default:
            type = null;
        }

        return type;
    }

    public static MediaQueryOptions createSortSpecForType(Type type) {
        // The date types sort by their date first, so each date section's items are contiguous, and
        // then by location. LOCATION sorts by location, then by creation date and then added date.
        MediaQueryOptions spec = new MediaQueryOptions(4);

        switch (type) {
        case MOD_DATE_LOCATION:
            spec.addSortField(MediaEntity.PROPERTY_MODIFICATION_DATE);
            spec.addSortField(MediaEntity.PROPERTY_LOCATION);
            break;
        case ADDED_DATE_LOCATION:
            spec.addSortField(MediaEntity.PROPERTY_ADDED_DATE);
            spec.addSortField(MediaEntity.PROPERTY_LOCATION);
            break;
        case CREATED_DATE_LOCATION:
            spec.addSortField(MediaEntity.PROPERTY_CREATION_DATE);
            spec.addSortField(MediaEntity.PROPERTY_LOCATION);
            break;
        case LOCATION:
            spec.addSortField(MediaEntity.PROPERTY_LOCATION);
            spec.addSortField(MediaEntity.PROPERTY_CREATION_DATE);
            spec.addSortField(MediaEntity.PROPERTY_ADDED_DATE);
            break;
        case TITLE:
            spec.addSortField(MediaEntity.PROPERTY_TITLE);
            break;
        case GENRE:
            spec.addSortField(MediaItem.PROPERTY_GENRE);
            break;
        case FILE_SIZE:
            spec.addSortField(MediaItem.PROPERTY_FILE_SIZE);
            break;
        default:
            new AssertionError();
        }

        return spec;
    }

    /**
     * Builds the section list for the given items according to the concrete generator's section
     * type.
     */
    abstract List<Section> buildSections(List<MediaEntity> items);

    /**
     * Generates sections from the specified list of media item.
     *
     * @param  descriptor  the sort descriptor that determines the sections type
     * @param  items       the items from which to generate the sections
     * @param  context     the context to be used to access system services and
     *                     resources
     *
     * @return  the list of generated sections, null if the sections type is
     *          not valid
     */
    public static List<Section> generateSections(MediaContentSortDescriptor descriptor, List<MediaEntity> items,
            Context context)
    {
        List<Section> sections = null;
        Type type = getSectionType(descriptor);

        // Unsupported sort fields produce null, not an empty list.
        if (type != null) {
            sections = generateSectionsForType(type, items, context);
        }

        return sections;
    }

    /**
     * Generates sections from the specified list of media item.
     *
     * @param  type     the type of sections to be generated
     * @param  items    the items from which to generate the sections
     * @param  context  the context to be used to access system services and
     *                  resources
     *
     * @return  the list of generated sections
     */
    public static List<Section> generateSectionsForType(Type type, List<MediaEntity> items,
            Context context)
    {
        SectionsGenerator generator;

        // Every Type constant needs a case here, or the default throws AssertionError. The three
        // date types share one generator that differs only in the date property.
        switch (type) {
        case TITLE:
            generator = new TitleSectionsGenerator(context);
            break;
        case GENRE:
            generator = new GenreSectionsGenerator();
            break;
        case FILE_SIZE:
            generator = new FileSizeSectionsGenerator(context);
            break;
        case ADDED_DATE_LOCATION:
            generator = new DateSectionsGenerator(MediaEntity.PROPERTY_ADDED_DATE);
            break;
        case CREATED_DATE_LOCATION:
            generator = new DateSectionsGenerator(MediaEntity.PROPERTY_CREATION_DATE);
            break;
        case MOD_DATE_LOCATION:
            generator = new DateSectionsGenerator(MediaEntity.PROPERTY_MODIFICATION_DATE);
            break;
        case LOCATION:
            generator = new LocationSectionsGenerator(context);
            break;
        default:
            throw new AssertionError();
        }

        return generator.buildSections(items);
    }

    /**
     * Removes any empty last section from the list of sections.
     *
     * @param  sections  the list of sections to examine
     */
    void removeEmptyLastSection(List<Section> sections) {
        // Only the last section is examined, and only when there are at least two. A lone empty
        // section is kept.
        if (sections.size() > 1) {
            int i = sections.size() - 1;
            Section section = sections.get(i);

            if (section.getCount() == 0) {
                sections.remove(i);
            }
        }
    }
}
