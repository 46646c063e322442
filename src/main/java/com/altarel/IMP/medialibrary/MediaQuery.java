/*
 * Describes one media-library query: a type, eight steps of predicates, eight steps of sort keys,
 * fourteen limits, an options object and a few view flags. The type is both the kind of entity the
 * query returns and the step index that addPredicate, addSortKey, getAllPredicates and
 * getFirstSort work on, so it must lie in 0 to 7 before those calls. The static factories each
 * create a query for one type, add predicates to that type's step and then replace that step's
 * sort key. The copy constructor copies every step's collection, while copyOptionsTo carries over
 * only the options, the limits from index 1 on and three of the view flags.
 */
package com.altarel.IMP.medialibrary;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.medialibrary.sql.MediaPropertyKeys;
import com.altarel.IMP.ui.viewcontroller.UIUtils;
import com.altarel.util.IMPUtil;
import com.altarel.util.Logger;
import com.altarel.util.URL;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A query against the media library, made of per-step predicates, sort keys and limits.
 */
public final class MediaQuery
{
    /**
     * Records handed out by getItems, which re-stamps their dates on each call; a null list is
     * returned as it is.
     */
    private List<MediaRecord> items;

    /**
     * Entity kind and step index for the convenience methods; the constructor does not check it,
     * so an out-of-range value only fails later, with IllegalArgumentException from getPredicates
     * or getSortList.
     */
    private int type;
    /**
     * One set per step, indexed 0 to 7. Being hash sets, equal predicates collapse into one and
     * insertion order is not kept, so iteration order is unspecified.
     */
    private ArrayList<HashSet<MediaPropertyPredicate>>  predicates;
    /**
     * One list per step, indexed 0 to 7; setSortList can place a caller's own list here, after
     * which both share it.
     */
    private ArrayList<List<MediaSortOrder>>             sortKeys;
    private boolean                                     exclusive;
    /**
     * Replaced by a copy in setOptions, but getOptions returns this object itself, so changes made
     * through the getter change the query.
     */
    private MediaQueryOptions                           options;
    private boolean                                     cacheable;
    private boolean                                     complete;

    /**
     * Fourteen limits read and written by caller-chosen index; Integer.MAX_VALUE means no limit.
     */
    private int []                                      limits;

    /**
     * The four view flags start false because Java defaults boolean fields to false; no
     * constructor sets them.
     */
    private boolean                                     ascending;
    private boolean                                     includeHidden;
    private boolean                                     editedView;
    private boolean                                     deviceDependent;

    /**
     * Builds an empty query whose own step has no predicates and no sort key, so it matches
     * without filters until some are added.
     */
    public MediaQuery(int type)
    {
        this.type       = type;

        this.options        = new MediaQueryOptions(0);

        // Every step is filled in advance, so getPredicates never returns null and callers can add
        // to any step without a null check.
        this.predicates     = new ArrayList<HashSet<MediaPropertyPredicate>>(8);
        for (int i = 0; i < 8; i++)
        {
            this.predicates.add(new HashSet<MediaPropertyPredicate>());
        }

        // Same as the predicate steps: all eight sort lists exist from the start, which lets
        // getFirstSortOf and toString skip null checks for them.
        this.sortKeys = new ArrayList<List<MediaSortOrder>>(8);
        for (int i = 0; i < 8; i++)
        {
            List<MediaSortOrder> sortKey = new ArrayList<MediaSortOrder>();
            this.sortKeys.add(sortKey);
        }

        this.exclusive      = false;
        this.cacheable      = false;
        this.complete       = false;

        this.limits = new int[14];

        // Every slot first becomes unlimited, and the assignments below then set the chosen slots
        // to 0. queryByText later sets slot 5 to 0 and slot 0 to the caller's limit.
        for (int i = 0; i < this.limits.length; i++)
        {
            this.limits[i] = Integer.MAX_VALUE;
        }

        // limits 0, 1 and 5 stay unlimited by default
        this.limits[3]  = 0;
        this.limits[2]  = 0;
        this.limits[4]  = 0;
        this.limits[7]  = 0;
        this.limits[6]  = 0;
        this.limits[7]  = 0;
        this.limits[8]  = 0;
        this.limits[9]  = 0;
        this.limits[10] = 0;
        this.limits[11] = 0;
        this.limits[12] = 0;
        this.limits[13] = 0;
    }

    /**
     * Each step's set and list is copied into a new collection, so adding to or removing from the
     * copy's steps leaves the other query unchanged; the predicate and sort-order objects
     * themselves are shared. The items list and resolveItems are not carried over, so the copy
     * starts with null items and resolveItems false.
     */
    public MediaQuery(MediaQuery other)
    {
        this.type = other.type;

        this.options = new MediaQueryOptions(other.options);

        this.predicates = new ArrayList<HashSet<MediaPropertyPredicate>>(other.predicates.size());
        for (Set<MediaPropertyPredicate> set : other.predicates)
        {
            this.predicates.add(new HashSet<MediaPropertyPredicate>(set));
        }

        this.sortKeys = new ArrayList<List<MediaSortOrder>>(other.sortKeys.size());
        for (List<MediaSortOrder> list : other.sortKeys)
        {
            this.sortKeys.add(new ArrayList<MediaSortOrder>(list));
        }

        this.exclusive  = other.exclusive;
        this.cacheable  = other.cacheable;
        this.complete   = other.complete;

        // clone gives an independent int array, so setLimit on the copy does not touch the other
        // query's limits.
        this.limits = other.limits.clone();
        this.ascending = other.ascending;
        this.includeHidden = other.includeHidden;
        this.editedView = other.editedView;
        this.deviceDependent = other.deviceDependent;
    }

    /**
     * Returns the live set of the query's own step, not a copy; editing it edits the query.
     */
    public Set<MediaPropertyPredicate> getAllPredicates()
    {
        return getPredicates(type);
    }

    /**
     * A null predicate is rejected here and again in addPredicateAt; adding a predicate equal to
     * one already in the step does nothing, because the step is a set.
     */
    public void addPredicate(MediaPropertyPredicate predicate)
    {
        if ( predicate == null ) throw new IllegalArgumentException();

        addPredicateAt(predicate, this.type);
    }

    /**
     * Removes from the query's own step only; a null argument is ignored rather than rejected.
     */
    public void removePredicate(MediaPropertyPredicate predicate)
    {
        removePredicateAt(predicate, this.type);
    }

    public void removePredicateAt(MediaPropertyPredicate predicate, int stepIndex)
    {
        // Unlike addPredicateAt, null is silently ignored here; an out-of-range step still throws
        // from getPredicates.
        if (predicate != null)
        {
            getPredicates(stepIndex).remove(predicate);
        }
    }

    /**
     * Returns the last predicate of the query's own step that has the given property key and match type.
     */
    public MediaPropertyPredicate getPredicate(PropertyKey key, int match)
    {
        MediaPropertyPredicate result = null;

        // The loop keeps overwriting result, so when several predicates match the last one in
        // hash-set order wins, and that order is unspecified. With no match the method returns
        // null.
        for (MediaPropertyPredicate predicate : getAllPredicates())
        {
            if (predicate.getMatchType() == match && predicate.getPropertyKey().equals(key))
            {
                result = predicate;
            }
        }

        return result;
    }

    /**
     * Albums (groups of type 2) on the devices of the second list, leaving out those whose
     * persistent ids the first list holds; without the flag, only the account's own (share state).
     * Null and empty lists both mean no filter on that property. A single value is matched with
     * its own match type, not as a one-element list.
     */
    public static MediaQuery queryAlbumsOnDevices(List<String> excludedIds, List<String> deviceIds, boolean includeShared, MediaSortOrder sortOrder)
    {
        // Type 1, so every predicate below goes into step 1.
        MediaQuery query = new MediaQuery(1);

        // Mapping null to 0 makes a null list and an empty list take the same path: no predicate
        // for that property.
        int numberOfIds = excludedIds != null ? excludedIds.size() : 0;
        int numberOfDevices = deviceIds != null ? deviceIds.size() : 0;

        if (numberOfIds > 0)
        {
            MediaPropertyPredicate predicate = null;
            // Two or more ids go in as one list predicate with match type 6; exactly one goes in
            // as a plain value with match type 2. Example: ["a","b"] gives one predicate holding
            // the list, and ["a"] gives one predicate holding "a".
            if (numberOfIds > 1)
            {
                predicate =
                        new MediaPropertyPredicate(excludedIds, MediaEntity.PERSISTENT_ID,
                                6);
            }
            else
            {
                String excludedId = excludedIds.get(0);
                predicate = new MediaPropertyPredicate(excludedId, MediaEntity.PERSISTENT_ID, 2);
            }

            query.addPredicate(predicate);
        }

        if (numberOfDevices > 0)
        {
            MediaPropertyPredicate predicate = null;
            // Devices follow the same split with different match types: a list uses 5 and a single
            // id uses 0.
            if (numberOfDevices > 1)
            {
                predicate =
                        new MediaPropertyPredicate(deviceIds, MediaEntity.DEVICE_ID,
                                5);
            }
            else
            {
                String deviceId = deviceIds.get(0);
                predicate = new MediaPropertyPredicate(deviceId, MediaEntity.DEVICE_ID, 0);
            }

            query.addPredicate(predicate);
        }

        // The group-type predicate is added whatever the lists hold, so even with no ids or
        // devices the query returns only groups of type 2.
        query.addPredicate(new MediaPropertyPredicate(Integer.valueOf(2),
            MediaItemGroup.GROUP_TYPE,
            0));

        // The two FLAGS predicates are added only when includeShared is false.
        if (!includeShared)
        {
            MediaPropertyPredicate restrictedFlagsNotSetPredicate =
                new MediaPropertyPredicate(14, MediaEntity.SHARE_STATE,
                    10);
            MediaPropertyPredicate allFlagsNotSetPredicate =
                new MediaPropertyPredicate(1, MediaEntity.SHARE_STATE,
                    8);

            query.addPredicate(restrictedFlagsNotSetPredicate);
            query.addPredicate(allFlagsNotSetPredicate);
        }

        // addSortKey replaces the step's sort list, and a null sortOrder clears it.
        query.addSortKey(sortOrder);

        return query;
    }

    public static MediaQuery queryByPropertyLists(
            int type,
            ArrayList<String> idList,
            int subtype,
            MediaSortOrder sortOrder)
    {
        // A list with exactly one id is passed to queryByTypeAndName as a name and matched on NAME
        // with match type 0; with two or more ids the name argument is null and the whole list is
        // added below on NAME with match type 5. Example: ["x"] gives NAME = "x", and ["x","y"]
        // gives one list predicate.
        int numberOfIdsInList = idList != null ? idList.size() : 0;

        MediaQuery query =
                queryByTypeAndName(type, 
                    numberOfIdsInList == 1 ? idList.get(0) : null,
                        subtype, 
                        sortOrder);
        
        if (numberOfIdsInList > 1)
        {
            MediaPropertyPredicate predicate =
                    new MediaPropertyPredicate(idList, MediaEntity.NAME, 
                        5);

            query.addPredicate(predicate);
        }

        return query;
    }

    public static MediaQuery queryByGlobalIds(ArrayList<String> ids, ArrayList<String> names, MediaSortOrder sortOrder)
    {
        // Goes to the private overload that matches ids on GLOBAL_ID and names on NAME, in step 0.
        return queryByPropertyLists(ids, names, MediaItem.GLOBAL_ID, sortOrder);
    }

    public static MediaQuery queryWithoutValue(PropertyKey propertyKey, MediaSortOrder sortOrder)
    {
        // Type 2, so both predicates land in step 2.
        MediaQuery query = new MediaQuery(2);

        // A null value with match type 2 on the given key; the device-user predicate then limits
        // the result to the current device user's owner id.
        query.addPredicate(new MediaPropertyPredicate(null, propertyKey,
            2));

        query.addPredicate(deviceUserPredicate());

        query.addSortKey(sortOrder);

        return query;
    }

    public static MediaQuery queryByTypeIds(int type, MediaSortOrder sortOrder)
    {
        // The one type value is wrapped in a list so fillQuery takes its single-value branch and
        // adds GROUP_TYPE with match type 0 in step 1.
        List<Integer> groupTypes = new ArrayList<Integer>();

        groupTypes.add(Integer.valueOf(type));

        return queryByPropertyType(groupTypes, MediaItemGroup.GROUP_TYPE, sortOrder);
    }

    public static MediaQuery queryByUrl(URL url)
    {
        MediaQuery result = new MediaQuery(0);

        // url must not be null, since toString is called on it. No sort key is set, so step 0
        // keeps the empty sort list from the constructor.
        result.addPredicate(new MediaPropertyPredicate(url.toString(),
            MediaItem.MEDIA_URL, 0));

        return result;
    }


    public void addPredicateAt(MediaPropertyPredicate predicate, int position)
    {
        // The position is a step index; getPredicates throws for anything outside 0 to 7.
        if ( predicate == null ) throw new IllegalArgumentException();

        getPredicates(position).add(predicate);
    }

    public int getType()
    {
        return this.type;
    }

    /**
     * Returns the predicates (filters) to be applied at the specified step.
     *
     * @param stepIndex The zero-based step index, from 0 to 7.
     */
    public Set<MediaPropertyPredicate> getPredicates(int stepIndex)
    {
        // The lists hold exactly eight steps, so this check turns what would be an index error
        // into IllegalArgumentException.
        if (stepIndex < 0 || stepIndex > 7) throw new IllegalArgumentException();

        return this.predicates.get(stepIndex);
    }


    public boolean getAscending()
    {
        return ascending;
    }

    /**
     * Sets the predicates (filters) to be applied at the specified step.
     *
     * @param stepIndex The zero-based step index.
     */
    public void setPredicates(Set<MediaPropertyPredicate> predicates, int stepIndex)
    {
        // A null set empties the existing step set in place, so references held from getPredicates
        // see the change.
        if (predicates == null)
        {
            getPredicates(stepIndex).clear();
        }
        else
        {
            // A non-null set is accepted only for steps 0 to 5; a copy then replaces the step's
            // set, so later changes to the argument do not reach the query.
            if (stepIndex < 0 || stepIndex > 5) throw new IllegalArgumentException();

            this.predicates.set(stepIndex, new HashSet<MediaPropertyPredicate>(predicates));
        }
    }

    /**
     * Returns the sort keys to be applied at the specified step.
     *
     * @param stepIndex The zero-based step index, from 0 to 7.
     */
    public List<MediaSortOrder> getSortList(int stepIndex)
    {
        // Returns the live list for the step; callers that add to it change the query's sort
        // order.
        if (stepIndex < 0 || stepIndex > 7) throw new IllegalArgumentException();

        return this.sortKeys.get(stepIndex);
    }


    /**
     * Replaces the sort keys of the query's own step with the given one.
     */
    public void addSortKey(MediaSortOrder sort)
    {
        // Despite the name this replaces rather than appends: setSortKeyAt clears the list first.
        // Use addSortAt to append.
        setSortKeyAt(sort, this.type);
    }


    /**
     * Replaces the sort keys at the specified step with the given one, or clears them if it is null.
     */
    public void setSortKeyAt(MediaSortOrder sort, int stepIndex)
    {
        List<MediaSortOrder> list = getSortList(stepIndex);
        if (sort == null)
        {
            // A null sort empties the step's list, so getFirstSortOf then returns null for it.
            if (list.size() > 0)
            {
                list.clear();
            }
        }
        else
        {
            list.clear();
            list.add(sort);
        }
    }


    public void setSortList(List<MediaSortOrder> sortKeys, int stepIndex)
    {
        List<MediaSortOrder> list = getSortList(stepIndex);
        if (sortKeys == null)
        {
            // Clears the list in place, so anyone holding the old list from getSortList sees it
            // empty.
            list.clear();   // wipe out existing
        }
        else
        {
            // The caller's list is stored itself, not a copy, so later changes on either side show
            // on the other.
            this.sortKeys.set(stepIndex, sortKeys);
        }
    }


    public void addSortAt(MediaSortOrder sort, int stepIndex)
    {
        List<MediaSortOrder> list = getSortList(stepIndex);
        // Appends after any existing keys; earlier keys keep their place and getFirstSortOf still
        // returns the first one.
        list.add(sort);
    }

    /**
     * Returns the first sort key at the specified step index, or null if there is none.
     *
     * @param index The zero-based step index.
     */
    public MediaSortOrder getFirstSortOf(int index)
    {
        List<MediaSortOrder> sortOrderList = getSortList(index);

        // An empty step gives null rather than an exception.
        return (sortOrderList.size() > 0 ? sortOrderList.get(0) : null);
    }

    public MediaSortOrder getFirstSort()
    {
        // Reads the query's own step only; sort keys in other steps are ignored.
        return getFirstSortOf(this.type);
    }

    public boolean isExclusive()
    {
        return this.exclusive;
    }


    public void setExclusive(boolean exclusive)
    {
        this.exclusive = exclusive;
    }


    public void setOptions(MediaQueryOptions options)
    {
        // Stores a copy, so the caller can keep changing its own options object without affecting
        // this query.
        this.options = new MediaQueryOptions(options);
    }


    public MediaQueryOptions getOptions()
    {
        return this.options;
    }


    public void setLimit(int index, int limit)
    {
        // No check beyond the array's own bounds: an index outside 0 to 13 throws
        // ArrayIndexOutOfBoundsException.
        this.limits[index] = limit;
    }


    public int getLimit(int index)
    {
        return this.limits[index];
    }

    public void setAscending(boolean ascending)
    {
        this.ascending = ascending;
    }

    public List<MediaRecord> getItems()
    {
        // Dates are re-stamped from the current time on every call, so two calls give different
        // dates for the same records.
        stampDates(items);

        return items;
    }

    public static MediaQuery queryByCategories(List<String> categories, List<String> groupNames, MediaSortOrder sortOrder)
    {
        // Type 1, so predicates and the sort key go to step 1.
        MediaQuery query = new MediaQuery(1);

        int numberOfCategories = categories != null ? categories.size() : 0;
        int numberOfGroupnames = groupNames != null ? groupNames.size() : 0;

        if (numberOfCategories > 0)
        {
            MediaPropertyPredicate predicate = null;
            if (numberOfCategories > 1)
            {
                predicate =
                        new MediaPropertyPredicate(categories, MediaItemGroup.CATEGORY,
                                5);
            } else {
                // The single category is held in a variable named deviceId, but it is matched on
                // CATEGORY with match type 0.
                String deviceId = categories.get(0);
                predicate =
                        new MediaPropertyPredicate(deviceId, MediaItemGroup.CATEGORY, 0);
            }

            query.addPredicate(predicate);
        } else {
            // With no categories the query still gets a CATEGORY predicate with a null value, so a
            // null or empty list does not mean "no category filter" here.
            query.addPredicate(new MediaPropertyPredicate(null, MediaItemGroup.CATEGORY, 0));
        }

        if (numberOfGroupnames > 0)
        {
            MediaPropertyPredicate predicate = null;
            if (numberOfGroupnames > 1)
            {
                // Group names are matched against DEVICE_ID, not NAME; a list uses match type 5
                // and a single name uses match type 0.
                predicate = new MediaPropertyPredicate(groupNames, MediaEntity.DEVICE_ID, 5);
            }
            else
            {
                String name = groupNames.get(0);
                predicate = new MediaPropertyPredicate(name, MediaEntity.DEVICE_ID, 0);
            }

            query.addPredicate(predicate);
        }

        query.addSortKey(sortOrder);

        return query;
    }

    public static  MediaQuery queryByName(String name, MediaSortOrder sortOrder)
    {
        // The single name goes in as a one-element list, so queryForType matches it with list
        // match type 5, not with match type 0. A null name still yields a list of size one holding
        // null.
        List<String> groupName = new ArrayList<String>(1);

        groupName.add(name);

        return queryForType(groupName,  1, sortOrder);
    }

    public static MediaQuery queryGroupsByNames(List<String> groupNames, MediaSortOrder sortOrder)
    {
        return queryForType(groupNames, 1, sortOrder);
    }


    public static MediaQuery queryItemsByNames(List<String> itemNames, MediaSortOrder sortOrder)
    {
        return queryForType(itemNames, 0, sortOrder);
    }

    private static MediaQuery queryForType(List<String> names, int type, MediaSortOrder sortOrder)
    {
        MediaQuery query = new MediaQuery(type);

        // Names are always matched as a list on DEVICE_ID with match type 5, however many there
        // are; a null or empty list adds no predicate.
        if (names != null && names.size() > 0)
        {
            query.addPredicate(new MediaPropertyPredicate(names, MediaEntity.DEVICE_ID, 5));
        }

        query.addSortKey(sortOrder);

        return query;
    }


    public static MediaQuery queryByNames(ArrayList<String> names, MediaSortOrder sortOrder)
    {
        // Passing null categories means the resulting query also carries the null-valued CATEGORY
        // predicate that queryByCategories adds when there are no categories.
        return queryByCategories(null, names, sortOrder);
    }

    public static MediaQuery queryByNamesAndIds(List<String> ids, List<String> names, MediaSortOrder sortOrder)
    {
        MediaQuery query = new MediaQuery(0);

        // Both lists are always added as list predicates with match type 5, even with one element;
        // an empty or null list adds nothing.
        if (ids != null && ids.size() > 0)
        {
            query.addPredicate(new MediaPropertyPredicate(ids, MediaEntity.GLOBAL_PERSISTENT_ID,
                5));
        }

        if (names != null && names.size() > 0)
        {
            query.addPredicate(new MediaPropertyPredicate(names, MediaEntity.DEVICE_ID,
                5));
        }

        query.addSortKey(sortOrder);

        return query;
    }

    public static MediaQuery queryByKeys(List<String> names)
    {
        MediaQuery query = new MediaQuery(0);

        // names must not be null, since size is called on it directly; an empty list gives a
        // step-0 query with no predicates.
        int numberOfNames = names.size();

        if (numberOfNames > 0)
        {
            MediaPropertyPredicate predicate = null;
            if (numberOfNames > 1)
            {
                predicate =
                        new MediaPropertyPredicate(names, MediaEntity.GLOBAL_PERSISTENT_ID,
                            5);
            }
            else
            {
                String name = names.get(0);
                predicate =
                        new MediaPropertyPredicate(name, MediaEntity.GLOBAL_PERSISTENT_ID, 0);
            }

            query.addPredicate(predicate);
        }

        return query;
    }

    public static  MediaQuery queryByKey(String key)
    {   
        // Wraps the key so queryByKeys takes its single-value branch and matches
        // GLOBAL_PERSISTENT_ID with match type 0.
        ArrayList<String> matchName = new ArrayList<String>(1);
        
        matchName.add(key);
        
        return queryByKeys(matchName);
    }   
    
    public static MediaQuery queryByKeyAndValue(String key, String name)
    {   
        MediaQuery query = new MediaQuery(0);
        
        {   
            // Both predicates are added without null checks, so a null key or name becomes a
            // predicate with a null value.
            MediaPropertyPredicate predicate = 
                new MediaPropertyPredicate(key, MediaEntity.KEY, 0);
            
            query.addPredicate(predicate);
        } 
        
        {   
            MediaPropertyPredicate predicate = 
                new MediaPropertyPredicate(name, MediaEntity.NAME, 0);
            
            query.addPredicate(predicate);
        } 

        return query;
    }


    public static MediaQuery queryByTwoNames(String group, String name)
    {
        MediaQuery query = new MediaQuery(0);

        {
            // The group argument is matched against DEVICE_ID and the name against NAME, both with
            // match type 0 in step 0.
            MediaPropertyPredicate predicate =
                    new MediaPropertyPredicate(group, MediaEntity.DEVICE_ID, 0);

            query.addPredicate(predicate);
        }

        {
            MediaPropertyPredicate predicate =
                    new MediaPropertyPredicate(name, MediaEntity.NAME, 0);

            query.addPredicate(predicate);
        }

        return query;
    }

    public static MediaQuery queryByTwoNameLists(List <String> deviceIds, List <String> groupNames, MediaSortOrder sortOrder)
    {
        MediaQuery query = new MediaQuery(1);

        // Null lists count as empty and add no predicate. A list of one becomes a plain value with
        // match type 0, and longer lists use match type 5.
        int numberOfIds = deviceIds != null ? deviceIds.size() : 0;
        int numberOfNames = groupNames != null ? groupNames.size() : 0;

        if (numberOfIds > 0)
        {
            MediaPropertyPredicate predicate = null;
            if (numberOfIds > 1)
            {
                predicate = new MediaPropertyPredicate(deviceIds, MediaEntity.DEVICE_ID, 5);
            } else {
                String deviceId = deviceIds.get(0);
                predicate = new MediaPropertyPredicate(deviceId, MediaEntity.DEVICE_ID, 0);
            }

            query.addPredicate(predicate);
        }

        if (numberOfNames > 0)
        {
            MediaPropertyPredicate predicate = null;
            if (numberOfNames > 1)
            {
                predicate = new MediaPropertyPredicate(groupNames, MediaEntity.NAME, 5);
            }
            else
            {
                String name = groupNames.get(0);
                predicate = new MediaPropertyPredicate(name, MediaEntity.NAME, 0);
            }

            query.addPredicate(predicate);
        }

        query.addSortKey(sortOrder);

        return query;
    }

    public static MediaQuery queryByNameAndPath(String path, String subPath, MediaSortOrder sortOrder)
    {
        MediaQuery query = new MediaQuery(1);

        // A null or empty sub-path adds no NAME predicate; the path predicate below is added in
        // every case, even when path is null.
        if (subPath != null && subPath.length() > 0)
        {
            query.addPredicate(new MediaPropertyPredicate(subPath, MediaEntity.NAME,
                0));
        }

        query.addPredicate(new MediaPropertyPredicate(path, MediaEntity.PATH,
            0));

        // As in queryAlbumsOnDevices, the results are limited to groups of type 2.
        query.addPredicate(new MediaPropertyPredicate(Integer.valueOf(2),
            MediaItemGroup.GROUP_TYPE, 0));

        query.addSortKey(sortOrder);
        
        return query;
    }

    static MediaQuery withId(MediaQuery query, Long id)
    {
        // Changes and returns the query it is given; the ID predicate goes into that query's own
        // step.
        query.addPredicate(new MediaPropertyPredicate(id,
            MediaItem.ID, 0));

        return query;
    }

    public static MediaQuery queryByIds(List<Long> ids, MediaSortOrder sortOrder)
    {
        // Step 0; fillQuery chooses list match type 5, single match type 0, or a null-valued
        // predicate when ids is empty.
        return queryByPropertyNoType(ids, MediaPropertyKeys.ID, sortOrder);
    }

    public static MediaQuery queryGroupsByIds(List<String> ids, MediaSortOrder sortOrder)
    {
        // Step 3, with the ids matched on Notification.notificationId.
        return queryByProperty(ids, Notification.notificationId, sortOrder);
    }
    
    public static MediaQuery queryAllSorted(MediaSortOrder sortOrder)
    {
        // Delegates to queryWithoutValue, so the result is a step-2 query with a null-valued
        // LAST_SHARED_FROM_DATE predicate and the device-user predicate.
        return queryWithoutValue(ShareParticipant.LAST_SHARED_FROM_DATE, sortOrder);
    }
    
    public static MediaQuery queryByNameSorted(String name, MediaSortOrder sortOrder)
    {
        // Produces the same query as queryItemsByNames with a one-element list: step 0, DEVICE_ID,
        // match type 5.
        List<String> matchName = new ArrayList<String>(1);

        matchName.add(name);

        return queryForType(matchName, 0, sortOrder);
    }

    public static MediaQuery queryDeviceSorted(MediaSortOrder sortOrder)
    {
        MediaQuery query =  new MediaQuery(2);

        // The sort is set before the predicate is added; the two touch separate collections, so
        // their order does not matter.
        query.addSortKey(sortOrder);

        query.addPredicate(deviceUserPredicate());

        return query;
    }

    public static MediaQuery queryByText(String text, int match, int limit, boolean allItems)
    {
        MediaQuery query;

        // With allItems the query searches items in step 0 and is exclusive; otherwise it searches
        // groups in step 1.
        if (allItems)
        {
            query = new MediaQuery(0);
            query.setExclusive(true);
        }
        else
        {
            query = new MediaQuery(1);
        }
        

        // Empty text adds no predicates at all, so only the limit set at the end applies and the
        // query matches everything of its type.
        if (IMPUtil.isNotEmpty(text))
        {
            if (match == 4)
            {
                // Match type 4 keeps the whole text as one predicate, after
                // IMPUtil.removeDiacritics, with a leading space added.
                query.addPredicate(
                    new MediaPropertyPredicate(
                        " " + IMPUtil.removeDiacritics(text),
                        MediaEntity.SEARCH_TEXT, match));
            }
            else
            {
                // every word of the text is matched on its own
                String [] words = IMPUtil.removeDiacritics(text).split(String.valueOf(' '));

                for (String word: words)
                {
                    // Commas, tabs and line breaks are stripped only to test whether a word is
                    // empty; the predicate below uses the unstripped word. Example: "rock, pop"
                    // splits into "rock," and "pop", and gives the predicates " rock," and " pop".
                    // A double space yields an empty word, which is skipped.
                    String trimmed = word.replaceAll("[,\t\n\r\f]", ""); //$NON-NLS-1$ //$NON-NLS-2$

                    if (trimmed != null && !trimmed.isEmpty())
                    {
                        query.addPredicate(
                                new MediaPropertyPredicate(" " + word,
                                    MediaEntity.SEARCH_TEXT, match));
                    }
                }
            }

            if (allItems)
            {
                // In the item search, a TYPE predicate with match type 8 is added next to the
                // search-text predicates.
                query.addPredicate(new MediaPropertyPredicate(Integer.valueOf(16776960),
                    MediaItem.TYPE, 8));
            }
            else
            {
                // For the group search, limit slot 5 becomes 0 and the GROUP_TYPE predicate goes
                // to step 1, which here is the query's own step, so it joins the search-text
                // predicates.
                query.setLimit(5, 0);
                query.setExclusive(false);
                query.addPredicateAt(new MediaPropertyPredicate(
                    Integer.valueOf(122), MediaItemGroup.GROUP_TYPE,
                    8), 1);
            }

            DeviceManager deviceManager = DeviceManager.getInstance();
            // The device ids found here restrict the search; when getDevices returns null the list
            // stays empty and a DEVICE_ID predicate with an empty list is still added, unlike the
            // factories that skip empty lists.
            List<Device> devices = deviceManager.getDevices(37791);
            List<String> names = new ArrayList<String>();

            if (devices != null)
            {
                for (Device d : devices)
                {
                    names.add(d.getDeviceId());
                }
            }

            query.addPredicate(new MediaPropertyPredicate(names,
                MediaEntity.DEVICE_ID, 5));
        }

        // Slot 0 takes the caller's limit in both branches, even when the text was empty.
        query.setLimit(0, limit);

        return query;
    }
    
    public static MediaQuery queryByTypeAndName(int type, String name, int subtype, MediaSortOrder sortOrder)
    {
        MediaQuery query = new MediaQuery(0);
        
        // A zero type, an empty name or a zero subtype each add nothing, so queryByTypeAndName(0,
        // null, 0, s) is an unfiltered step-0 query sorted by s.
        if (type != 0)
        {
            query.addPredicate(new MediaPropertyPredicate(Integer.valueOf(type), MediaItem.TYPE, 8));
        }

        if (name != null && name.length() > 0)
        {
            MediaPropertyPredicate predicate = 
                new MediaPropertyPredicate(name, MediaEntity.NAME, 0);
            
            query.addPredicate(predicate);
        }
        
        if (subtype != 0)
        {
            query.addPredicate(new MediaPropertyPredicate(Integer.valueOf(subtype), MediaItem.SUBTYPE, 8));
        }

        query.addSortKey(sortOrder);

        return query;
    }

    public static MediaQuery queryForGroup(RealTimesGroup group, List<String> names, MediaSortOrder sortOrder)
    {
        MediaQuery query =  new MediaQuery(0);

        // group must not be null. Its URL is matched against KEY with match type 0, and the query
        // is made exclusive before it is returned.
        String groupId = group.getUrl();

        if (names != null && names.size() > 0)
        {
            query.addPredicate(new MediaPropertyPredicate(names, MediaEntity.DEVICE_ID,
                5));
        }

        query.addPredicate(new  MediaPropertyPredicate(groupId, MediaEntity.KEY,
            0));

        query.addSortKey(sortOrder);

        query.setExclusive(true);

        return query;
    }

    public static MediaQuery queryParticipants(List<String> sharedIds, MediaSortOrder sortOrder)
    {
        MediaQuery query =  new MediaQuery(2);

        // sharedIds must not be null. After the id filter, the device-user predicate is always
        // added, so results are also limited to the current device user's owner id.
        int numberOfIds = sharedIds.size();

        if (numberOfIds > 0)
        {
            MediaPropertyPredicate predicate;
            if (numberOfIds > 1)
            {
                predicate = new MediaPropertyPredicate(sharedIds, ShareParticipant.sharedId,
                    5);
            }
            else
            {
                String name = sharedIds.get(0);
                predicate = new MediaPropertyPredicate(name, ShareParticipant.sharedId,
                    0);
            }

            query.addPredicate(predicate);
        }

        query.addPredicate(deviceUserPredicate());
            
        query.addSortKey(sortOrder);

        return query;
    }

    public static MediaQuery queryParticipantsByOwners(List<String> ownerIds, MediaSortOrder sortOrder)
    {
        MediaQuery query =  new MediaQuery(2);

        // Same split as queryParticipants but on ownerId, and without the device-user predicate.
        int numberOfIds = ownerIds.size();

        if (numberOfIds > 0)
        {
            MediaPropertyPredicate predicate;
            if (numberOfIds > 1)
            {
                predicate = new MediaPropertyPredicate(ownerIds, ShareParticipant.ownerId,
                    5);
            }
            else
            {
                String ownerId = ownerIds.get(0);
                predicate = new MediaPropertyPredicate(ownerId, ShareParticipant.ownerId,
                    0);
            }

            query.addPredicate(predicate);
        }

        query.addSortKey(sortOrder);

        return query;
    }

    private static<T> MediaQuery fillQuery(MediaQuery query, List<T> values, PropertyKey key, MediaSortOrder sortOrder)
    {
        MediaPropertyPredicate predicate;
        // Three cases: two or more values give one list predicate with match type 5; exactly one
        // gives that value with match type 0; none gives a null value with match type 0. Example:
        // [7] becomes a predicate on 7. values must not be null.
        int numberOfValues = values.size();

        if (numberOfValues > 1)
        {
            predicate = new MediaPropertyPredicate(values, key,
                5);
        }
        else if (numberOfValues == 1)
        {
            T value = values.get(0);
            
            predicate = new MediaPropertyPredicate(value, key,
                0);
        }
        else
        {
            predicate = new MediaPropertyPredicate(null, key, 0);
        }
        
        query.addPredicate(predicate);
        
        query.addSortKey(sortOrder);
        
        return query;
    }
    
    private static<T> MediaQuery queryByPropertyType(List<T> values, PropertyKey key, MediaSortOrder sortOrder)
    {
        // The three wrappers differ only in the step they fill: 1 here, 0 in
        // queryByPropertyNoType, 3 in queryByProperty.
        MediaQuery query = new MediaQuery(1);

        return fillQuery(query, values, key, sortOrder);
    }

    private static<T> MediaQuery queryByPropertyNoType(List<T> values, PropertyKey key, MediaSortOrder sortOrder)
    {
        MediaQuery query = new MediaQuery(0);

        return fillQuery(query, values, key, sortOrder);
    }

    private static<T> MediaQuery queryByProperty(List<T> values, PropertyKey key, MediaSortOrder sortOrder)
    {
        MediaQuery query = new MediaQuery(3);

        return fillQuery(query, values, key, sortOrder);
    }

    private static MediaQuery queryByPropertyLists(
        ArrayList<String> ids,
        ArrayList<String> names,
        PropertyKey property,
        MediaSortOrder sortOrder)
    {
        // Ids are matched on the given property and names on NAME, each as a plain value when
        // alone or a list with match type 5 otherwise; null or empty lists add nothing.
        MediaQuery query = new MediaQuery(0);

        int numberOfIds = ids != null ? ids.size() : 0;
        int numberOfNames = names != null ? names.size() : 0;

        if (numberOfIds > 0)
        {
            MediaPropertyPredicate predicate;
            if (numberOfIds > 1)
            {
                predicate = new MediaPropertyPredicate(ids, property,
                    5);
            }
            else
            {
                String id = ids.get(0);
                predicate = new MediaPropertyPredicate(id, property,
                    0);
            }
                
            query.addPredicate(predicate);
        }
 
        if (numberOfNames > 0)
        {
            MediaPropertyPredicate predicate = null;

            if (numberOfNames > 1)
            {
                predicate = new MediaPropertyPredicate(names, MediaEntity.NAME,
                    5);
            }
            else
            {
                String name = names.get(0);
                predicate = new MediaPropertyPredicate(name, MediaEntity.NAME,
                    0);
            }

            query.addPredicate(predicate);
        }

        query.addSortKey(sortOrder);
        
        return query;
    }
    
    protected void copyPredicatesTo(MediaQuery other)
    {
        // copy the sort keys
        for (int stepIndex = 0; stepIndex < 8; stepIndex++)
        {
            other.setSortList(getSortList(stepIndex), stepIndex);
        }
    }

    public static MediaQuery queryRecentSince(String accountId, Date date)
    {
        // Four predicates go into step 1 together; the date is compared as milliseconds from
        // Date.getTime, so date must not be null.
        MediaQuery query = new MediaQuery(1);

        query.addPredicate(new MediaPropertyPredicate(Integer.valueOf(8),
                                                      MediaItemGroup.GROUP_TYPE,
                                                      0));

        query.addPredicate(new MediaPropertyPredicate(Integer.valueOf(64),
                                                      MediaItemGroup.GROUP_FLAGS,
                                                      0));

        query.addPredicate(new MediaPropertyPredicate(Long.valueOf(date.getTime()),
                                                      MediaEntity.RELEASE_DATE,
                                                      0));

        query.addPredicate(new MediaPropertyPredicate(accountId,
                                                      MediaEntity.PATH,
                                                      0));

        // The ACCOUNT_ID predicate, with match type 1, is added only when UIUtils reports an
        // account id; accountId itself is matched on PATH.
        String searchPath = UIUtils.getAccountId();
        if (searchPath != null)
        {
            query.addPredicate(new MediaPropertyPredicate(searchPath,
                                                          MediaEntity.ACCOUNT_ID,
                                                          1));
        }

        query.addSortKey(new MediaSortOrder(MediaEntity.SORT_KEY, true));

        return query;
    }

    private static MediaPropertyPredicate deviceUserPredicate()
    {
        // guids can receive at most one id, the cloud id of the user of the device returned by
        // getDevice(8), so the single-value branch is the one that runs when a user exists.
        DeviceManager deviceManager = DeviceManager.getInstance();
        ArrayList<String> guids = new ArrayList<String>();
        Device device = deviceManager.getDevice(8);

        if (device != null && device.getUser() != null)
        {
            guids.add(device.getUser().getCloudId());
        }

        int numberOfGuids = guids.size();

        MediaPropertyPredicate predicate;
        if (numberOfGuids > 0)
        {
            if (numberOfGuids > 1)
            {
                predicate = new MediaPropertyPredicate(guids, ShareParticipant.ownerId,
                    5);
            }
            else
            {
                String guid =  guids.get(0);
                predicate = new MediaPropertyPredicate(guid, ShareParticipant.ownerId,
                    0);
            }
        }
        else
        {
            // With no device or no user, the predicate holds a null value with match type 15 and
            // an info line is logged; no exception is thrown.
            predicate = new MediaPropertyPredicate(null, 
                ShareParticipant.ownerId, 15);

            Logger.info("RP-MediaLibrary", "MediaPropertyPredicate: No user guids for device type cloud.");
        }
        
        return predicate;
    }

    private void stampDates(List<MediaRecord> items)
    {
        Date now  = new Date();

        if (items != null)
        {
            int idx = 0;
            int count = items.size();

            for (MediaRecord rec : items)
            {
                // Dates count down by one second per list position. Example: three items stamped
                // at time T get T+3s, T+2s and T+1s, so earlier positions get later dates.
                Date date = new Date(now.getTime() + (count - idx) * 1000L);

                if (rec instanceof MediaItem)
                {

                    MediaItem item = (MediaItem)rec;

                    item.setLibraryInsertionDate(date);
                    item.setLastModificationDate(date);
                }

                // idx also advances for records that are not MediaItem, so they still use up a
                // one-second slot.
                idx++;
            }
        }
    }

    public boolean isComplete()
    {
        return this.complete;
    }

    private String typeName(int type)
    {
        // Values 3 and anything outside 0 to 7 give "UNKNOWN". toString uses the same names to
        // label step indexes as well as the type.
        String result = "UNKNOWN"; //$NON-NLS-1$

        switch (type)
        {
        case 0:
            result = "ITEM"; //$NON-NLS-1$
            break;
        case 1:
            result = "GROUP"; //$NON-NLS-1$
            break;
        case 2:
            result = "PARTICIPANT"; //$NON-NLS-1$
            break;
        case 4:
            result = "SHARE_FROM_EVENT"; //$NON-NLS-1$
            break;
        case 5:
            result = "SHARE_TO_EVENT"; //$NON-NLS-1$
            break;
        case 6:
            result = "PERSON"; //$NON-NLS-1$
            break;
        case 7:
            result = "FACE"; //$NON-NLS-1$
            break;
        }

        return result;
    }

    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder();

        result.append("Type: " + typeName(this.type) + ";  "); //$NON-NLS-1$ //$NON-NLS-2$
        // Empty steps print nothing, and predicates inside a step appear in hash-set order.
        // Example output: "Type: GROUP;    p[GROUP]:a && b  sortyBy [s1, s2]".
        for (int i = 0; i < this.predicates.size(); i++)
        {
            int counter = 0;
            for (MediaPropertyPredicate predicate : this.predicates.get(i))
            {
                if (counter == 0)
                {
                    result.append("  p[" + typeName(i) + "]:");  //$NON-NLS-1$ //$NON-NLS-2$
                }
                else
                {
                    result.append(" && "); //$NON-NLS-1$
                }
                result.append(predicate.toString());
                counter++;
            }
        }

        // counter runs across all eight steps, so every step's sort keys end up in one bracket
        // list, with no step labels.
        int counter = 0;
        for (int i = 0; i < 8; i ++)
        {
            List<MediaSortOrder> sortList = this.sortKeys.get(i);

            if (sortList != null)
            {
                for (MediaSortOrder sort : sortList)
                {
                    if (counter == 0)
                    {
                        result.append("  sortyBy [" + sort.toString()); //$NON-NLS-1$
                    }
                    else
                    {
                        result.append(", " + sort.toString()); //$NON-NLS-1$
                    }
                    counter++;
                }
            }
        }
        if (counter > 0)
        {
            result.append("]"); //$NON-NLS-1$
        }

        return result.toString();
    }

    /**
     * Whether entities flagged hidden (flag 0x20) are found; by default they are not.
     */
    public boolean isIncludeHidden()
    {
        return includeHidden;
    }

    public void setIncludeHidden(boolean includeHidden)
    {
        this.includeHidden = includeHidden;
    }

    /**
     * Whether copies of one media (same media key) come back as one editable item.
     */
    public boolean isEditedView()
    {
        return editedView;
    }

    public void setEditedView(boolean editedView)
    {
        this.editedView = editedView;
    }

    /**
     * Whether the items come grouped by the active devices.
     */
    public boolean isDeviceDependent()
    {
        return deviceDependent;
    }

    public void setDeviceDependent(boolean deviceDependent)
    {
        this.deviceDependent = deviceDependent;
    }

    public MediaSortOrder getSortOrder()
    {
        return getFirstSort();
    }

    /**
     * Gives the other query this query's options: the loaded keys, the limits of the nested
     * steps, and the view flags.
     */
    public void copyOptionsTo(MediaQuery other)
    {
        // The loop starts at 1, so the other query keeps its own limit at index 0; for example, if
        // this query's limit 0 is 50, the other's limit 0 stays unchanged. Predicates, sort keys,
        // exclusive, deviceDependent and resolveItems are not copied.
        other.options = new MediaQueryOptions(this.options);
        for (int i = 1; i < this.limits.length; i++)
        {
            other.limits[i] = this.limits[i];
        }
        other.ascending = this.ascending;
        other.includeHidden = this.includeHidden;
        other.editedView = this.editedView;
    }

    public static MediaQuery forUrl(URL url)
    {
        // The same as queryByUrl: no sort key, and includeHidden stays false.
        return queryByUrl(url);
    }

    /**
     * Items whose URL is the given one.
     */
    public static MediaQuery lookupQuery(String url, MediaSortOrder sortOrder)
    {
        // Builds on queryByUrl and then turns on includeHidden; a null sortOrder leaves the empty
        // sort list in place instead of calling addSortKey.
        MediaQuery query = queryByUrl(new URL(url));
        query.setIncludeHidden(true);
        if (sortOrder != null)
        {
            query.addSortKey(sortOrder);
        }
        return query;
    }

    /**
     * Items whose global id is the given text, for URLs that name an entity rather than a file.
     */
    public static MediaQuery fallbackLookupQuery(String url, MediaSortOrder sortOrder)
    {
        MediaQuery query = new MediaQuery(0);
        // Matches the raw string against GLOBAL_PERSISTENT_ID with match type 0 in step 0, with
        // includeHidden on, as in lookupQuery.
        query.addPredicate(new MediaPropertyPredicate(url, MediaEntity.GLOBAL_PERSISTENT_ID, 0));
        query.setIncludeHidden(true);
        if (sortOrder != null)
        {
            query.addSortKey(sortOrder);
        }
        return query;
    }

    /**
     * Groups by persistent ids (or, without ids, by names).
     */
    public static MediaQuery forGroups(List<String> names, List<String> ids, MediaSortOrder sortOrder)
    {
        MediaQuery query = new MediaQuery(1);
        // A non-empty ids list takes priority and names are then ignored; when both are null or
        // empty no predicate is added and every group matches.
        if (ids != null && !ids.isEmpty())
        {
            query.addPredicate(new MediaPropertyPredicate(ids, MediaEntity.PERSISTENT_ID, 5));
        }
        else if (names != null && !names.isEmpty())
        {
            query.addPredicate(new MediaPropertyPredicate(names, MediaEntity.NAME, 5));
        }
        if (sortOrder != null)
        {
            query.addSortKey(sortOrder);
        }
        return query;
    }

    public static MediaQuery queryGroupsByIdentifiers(List<String> identifiers, List<String> sharedIds,
            MediaSortOrder sortOrder)
    {
        // Passes the identifiers as persistent ids with no names, so the result is forGroups' id
        // query in step 1.
        return forGroups(null, identifiers, sortOrder);
    }

    /**
     * Items with one of the media keys that are in one of the groups (row ids).
     */
    public static MediaQuery forItemKeys(List<String> mediaKeys, List<?> groupIds, MediaSortOrder sortOrder)
    {
        MediaQuery query = new MediaQuery(0);
        // The media-key predicate is always added as a list with match type 5, even when mediaKeys
        // is null or empty.
        query.addPredicate(new MediaPropertyPredicate(mediaKeys, MediaEntity.GLOBAL_PERSISTENT_ID, 5));
        if (groupIds != null && !groupIds.isEmpty())
        {
            List<Long> ids = new ArrayList<Long>(groupIds.size());
            for (Object id : groupIds)
            {
                // Each group id is turned into a Long through its string form, so 12 and "12" both
                // become 12L; a non-numeric value throws NumberFormatException and a null element
                // throws NullPointerException.
                ids.add(Long.valueOf(id.toString()));
            }
            query.addPredicate(new MediaPropertyPredicate(ids, MediaPropertyKeys.GROUP_ID, 5));
        }
        if (sortOrder != null)
        {
            query.addSortKey(sortOrder);
        }
        return query;
    }

    /**
     * Restricts the item query to the members of the group (by row id).
     */
    public static void setGroupFilter(MediaQuery query, long groupId)
    {
        // The GROUP_ID predicate is added to the given query's own step, so for a step-0 query it
        // joins the item predicates.
        query.addPredicate(new MediaPropertyPredicate(Long.valueOf(groupId), MediaPropertyKeys.GROUP_ID, 0));
    }

    /**
     * Defaults to false, and neither the copy constructor nor copyOptionsTo carries it over.
     */
    private boolean resolveItems;

    /** Whether the results' virtual items are resolved to their real items. */
    public void setResolveItems(boolean resolveItems)
    {
        this.resolveItems = resolveItems;
    }

    public boolean isResolveItems()
    {
        return resolveItems;
    }

    public MediaPropertyPredicate findPredicate(PropertyKey key, int match)
    {
        // Same lookup as getPredicate: with several matches the last in hash-set order is
        // returned, with none, null.
        return getPredicate(key, match);
    }

    public void replaceSortAt(MediaSortOrder sort, int stepIndex)
    {
        // Replaces, rather than appends to, the sort list at the step; a null sort clears it.
        setSortKeyAt(sort, stepIndex);
    }

    public static MediaQuery createSearchQuery(String text, int match, int limit, boolean allItems)
    {
        return queryByText(text, match, limit, allItems);
    }

    public static MediaQuery create(List<String> excludedIds, List<String> deviceIds, boolean includeShared, MediaSortOrder sortOrder)
    {
        return queryAlbumsOnDevices(excludedIds, deviceIds, includeShared, sortOrder);
    }

    /** Items by persistent id. */
    public static MediaQuery forIds(List<String> ids)
    {
        MediaQuery query = new MediaQuery(0);
        // The ids go in as a list with match type 5 in step 0, even when there is only one or
        // none.
        query.addPredicate(new MediaPropertyPredicate(ids, MediaEntity.PERSISTENT_ID, 5));
        return query;
    }

    /** Groups by persistent id, on the given devices when any are named. */
    public static MediaQuery queryByGroupPersistentIds(List<String> groupIds, List<String> deviceIds, MediaSortOrder sortOrder)
    {
        MediaQuery query = new MediaQuery(1);
        // Either list may be null or empty, which skips its predicate; both lists use match type 5
        // regardless of their size.
        if (groupIds != null && !groupIds.isEmpty())
        {
            query.addPredicate(new MediaPropertyPredicate(groupIds, MediaEntity.PERSISTENT_ID, 5));
        }
        if (deviceIds != null && !deviceIds.isEmpty())
        {
            query.addPredicate(new MediaPropertyPredicate(deviceIds, MediaEntity.DEVICE_ID, 5));
        }
        if (sortOrder != null)
        {
            query.addSortKey(sortOrder);
        }
        return query;
    }

    /** queryByTypeAndName with a list of device names (ids, as queryForType matches them); zero type or subtype and an empty list mean no filter. */
    public static MediaQuery queryByTypeAndNameList(int type, List<String> names, int subtype, MediaSortOrder sortOrder)
    {
        // Calls queryByTypeAndName with a null name so that method adds no NAME predicate; the
        // names list is then matched on DEVICE_ID.
        MediaQuery query = queryByTypeAndName(type, null, subtype, sortOrder);
        if (names != null && !names.isEmpty())
        {
            query.addPredicate(new MediaPropertyPredicate(names, MediaEntity.DEVICE_ID, 5));
        }
        return query;
    }

    /** Groups of the given type with the given title. */
    public static MediaQuery forTitle(String title, int groupType)
    {
        MediaQuery query = new MediaQuery(1);
        // The title predicate is added even when title is null; a zero groupType adds no type
        // predicate, so then any group with that title matches.
        query.addPredicate(new MediaPropertyPredicate(title, MediaEntity.TITLE, 0));
        if (groupType != 0)
        {
            query.addPredicate(new MediaPropertyPredicate(Integer.valueOf(groupType), MediaContainer.GROUP_TYPE, 0));
        }
        return query;
    }
}
