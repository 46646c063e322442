/*
 * Holds a query's entities in one flat list, which may be divided into sections that each cover a
 * run of that list by start index and count. Without sections, the result behaves as a single
 * section 0, and any other section index throws ArrayIndexOutOfBoundsException. A (section, item)
 * pair is turned into a flat index by adding the section's start index. The search methods walk
 * the sections in order through that same mapping. totalCount is computed once, in the
 * constructor.
 */
package com.altarel.IMP.ui.viewcontroller;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.ui.viewcontroller.sectioning.Section;
import com.altarel.util.IndexPath;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public final class MediaContentQueryResult {

	/**
	 * Never null after construction, since a null argument becomes an empty list. A non-null list
	 * is kept as passed, not copied.
	 */
	private List<MediaEntity> entities;

	/**
	 * Null means the result is unsectioned.
	 */
	private List<Section> sections;

	private int totalCount;

	public MediaContentQueryResult() {

		this(null, null);

	}

	public MediaContentQueryResult( List<MediaEntity> entities, List<Section> sections) {

        this.entities = null == entities ? new ArrayList<MediaEntity>() : entities;

        this.sections = sections;

        // Sums the section counts, so counts 3 and 4 give 7 whatever the entity list size is.
        // Without sections, the total is the entity list size.
        int i = 0;

        if( null != this.sections) {

        	Section s;
        	// The update expression runs after the body, so each section's count is added only
        	// after s has been fetched from the iterator.
        	for(Iterator<Section> sectionIterator = this.sections.iterator(); sectionIterator.hasNext(); i += s.getCount()) {
        		s = sectionIterator.next();
        	}

        }
        else {
            i = this.entities.size();
        }

        totalCount = i;
    }

	/**
	 * In sectioned mode, an out-of-range index comes from List.get. In unsectioned mode, only
	 * index 0 is accepted.
	 */
	public int getEntityCount(int sectionIndex) {
		if (this.sections != null)
			return this.sections.get(sectionIndex).getCount();

		if (sectionIndex != 0) {
			throw new ArrayIndexOutOfBoundsException(sectionIndex);
		}

		return this.entities.size();
	}

	/**
	 * The item index is relative to its section. With a section start of 5, item 2 reads
	 * entities.get(7).
	 */
	public MediaEntity getEntity(int sectionIndex, int i) {
		if (this.sections != null)
			i += this.sections.get(sectionIndex).getStartIndex();
		else if (sectionIndex != 0) {
			throw new ArrayIndexOutOfBoundsException(sectionIndex);
		}

		return this.entities.get(i);
	}

	public MediaEntity getEntityByPersistentId(String persistentId) {
		IndexPath indexPath = indexPathForPersistentId(persistentId);
		if (indexPath != null) {
			return getEntity(indexPath.section, indexPath.item);
		}
		return null;
	}

	/**
	 * Searches the flat list and ignores sections. A match is the same object, or an equal
	 * persistent id, or, only when both persistent ids are null, an equal alternate id.
	 */
	public MediaEntity findEntity(MediaEntity mediaEntity) {
        String persistentId = mediaEntity.getPersistentId();
        String alternateId = mediaEntity.getAlternateId();
        for (MediaEntity e : this.entities) {
            if (e == mediaEntity) {
                return e;
            }
            String entityId = e.getPersistentId();
            if (entityId != null && entityId.equals(persistentId)) {
                return e;
            }
            if (entityId == null && persistentId == null) {
                entityId = e.getAlternateId();
                if (entityId != null && entityId.equals(alternateId)) {
                    return e;
                }
            }
        }
        return null;
    }

	public int getTotalCount() {
		return this.totalCount;
	}

	public int getSectionCount() {
		// An unsectioned result counts as one section even when it holds no entities.
		return this.sections != null ? this.sections.size() : 1;
	}

	/**
	 * Unsectioned section 0 has no Section object, so it returns null rather than throwing.
	 */
	public Section getSection(int i) {
		if (this.sections != null) {
			return this.sections.get(i);
		}
		if (i != 0) {
			throw new ArrayIndexOutOfBoundsException(i);
		}
		return null;
	}

	public boolean isEmpty() {
        return this.entities.isEmpty();
    }

	public boolean isSectioned() {
        return this.sections != null;
    }

	/**
	 * Returns the first match in section order, with the item index relative to its section. A
	 * null id returns null at once.
	 */
	public IndexPath indexPathForPersistentId(String mediaItemPersistentId) {
        if (mediaItemPersistentId == null) {
            return null;
        }
        int section = -1;
        int item = -1;
        int sectionCount;
        int i;
        if (this.sections != null) {
            sectionCount = this.sections.size();
            sectionLoop:
            for (i = 0; i < sectionCount; i++) {
                int count = this.sections.get(i).getCount();
                for (int j = 0; j < count; j++) {
                    if (matchesKey(getEntity(i, j), mediaItemPersistentId)) {
                        section = i;
                        item = j;
                        break sectionLoop;
                    }
                }
            }
        } else {
            // In the unsectioned branch, sectionCount is reused as the running item index.
            sectionCount = 0;
            for (MediaEntity e : this.entities) {
                if (matchesKey(e, mediaItemPersistentId)) {
                    section = 0;
                    item = sectionCount;
                    break;
                }
                sectionCount++;
            }
        }
        if (section == -1 || item == -1) {
            return null;
        }
        return new IndexPath(section, item);
    }

	/**
	 * Calls equals on the key, so an entity whose persistent id is null never matches.
	 */
	private boolean matchesKey(MediaEntity entity, String key) {
        return key.equals(entity.getPersistentId());
    }

	/**
	 * Scans in section order for the first entity created at or before the date, with item -1 in
	 * the returned path. It compares that entity's distance from the date with the distance to the
	 * last later entity seen. For date 100, a later entity at 150 in section 0 and then 90 in
	 * section 1: 10 < 50 picks section 1. If nothing later came before the match, the previous
	 * section is chosen, and for section 0 that returns null.
	 */
	public IndexPath indexPathForDate(Date date) {
		int i = -1;
		int section;
		int item;
		if (date != null) {
			Date lastDate = null;
			int lastSection = -1;
			long lastTime;
			if (sections != null) {
				int sectionCount = sections.size();
				for (section = 0; section < sectionCount; section++) {
					int mediaEntityCount = sections.get(section).getCount();
					for (item = 0; item < mediaEntityCount; item++) {
						Date mediaDate = getEntity(section, item).getCreationDate();
						if (mediaDate != null && (mediaDate.equals(date) || mediaDate.before(date))) {
							lastTime = lastDate != null ? lastDate.getTime() : 0;
							long d = mediaDate.getTime();
							long t = date.getTime();
							// Pick whichever section's boundary lies closer to the requested date
							if (t - d < lastTime - t) {
								i = section;
							} else {
								i = lastDate != null ? lastSection : section - 1;
							}
							if (i == -1) {
								return null;
							}
							return new IndexPath(i, -1);
						} else {
							lastDate = mediaDate;
							lastSection = section;
						}
					}
				}
				return null;
			}
			// Unsectioned results always map to the single section
			return new IndexPath(0, -1);
		}
		return null;
	}

	/**
	 * Both branches return a new list. In sectioned mode, it holds just that section's run of
	 * entities.
	 */
	public List<MediaEntity> getEntities(int sectionIndex) {
		int i;
		if (this.sections != null) {
			i = this.sections.get(sectionIndex).getCount();
			List<MediaEntity> arrayList = new ArrayList(i);
			for (int j = 0; j < i; j++) {
				arrayList.add(getEntity(sectionIndex, j));
			}
			return arrayList;
		} else if (sectionIndex != 0) {
			throw new ArrayIndexOutOfBoundsException(sectionIndex);
		} else {
			return new ArrayList(this.entities);
		}
	}

	/**
	 * Returns a copy, so callers can change the list without affecting this result.
	 */
	public List<MediaEntity> getEntities() {
		return new ArrayList(this.entities);
	}
}
