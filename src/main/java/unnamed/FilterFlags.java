/*
 * Turns the text values of query filters into integer flag codes, with one static parser per
 * filter kind. Each parser lowercases its input, matches whole strings only, and falls back to a
 * default code for null, empty or unknown text.
 */
package unnamed;

public final class FilterFlags
{
    private static boolean DBG = false;

    public static int parseMediaType( String value )
    {
        // Default 0x8000 for null, empty or unrecognized values; "Photo" lowercases to photo and
        // gives 0x10000.
        int filter_flags = 0x8000;
        if( value != null && !value.isEmpty() )
        {
            String strVal = value.toLowerCase();
            if( strVal.equals( "audio" ) )
            {
                filter_flags = 0x01;
            }
            else if( strVal.equals( "photo" ) )
            {
                filter_flags = 0x10000;
            }
        }
        return filter_flags;
    }

    public static int parseShareDirection( String value )
    {
        // Default 1 for null, empty or unknown text, and also for "none", which matches but
        // changes nothing.
        int filter_flags = 1;

        if( value != null && value.length() > 0 )
        {
            String strVal = value.toLowerCase();
            if( strVal.equals( "by_me" ) )
            {
                filter_flags = 2;
            }
            else if( strVal.equals( "to_me" ) )
            {
                filter_flags = 4;
            }
            else if( strVal.equals( "none" ) )
            {

            }
            else if( strVal.equals( "to_me,by_me" ) )
            {
                // Only this exact order combines both directions into 6; "by_me,to_me" or added
                // spaces fall back to 1.
                filter_flags = 4 | 2;
            }
        }

        return filter_flags;
    }

    public static int parseSocialSource( String value )
    {
        // Unlike the other parsers, the default here is 0, so an unknown source sets no flag.
        int filter_flags = 0;
        if( value != null && value.length() > 0 )
        {
            String strVal = value.toLowerCase();
            if( strVal.equals( "facebook" ) )
            {
                filter_flags = 2;
            }
            else if( strVal.equals( "facebook_liked" ) )
            {
                filter_flags = 32;
            }
            else if( strVal.equals( "facebook_shared" ) )
            {
                filter_flags = 64;
            }
            else if( strVal.equals( "ioscam" ) || strVal.equals( "ios_camera" ) || strVal.equals( "android_camera" ) || strVal.equals( "camera_roll" ) )
            {
                // Four spellings map to the same code 16.
                filter_flags = 16;
            }
        }

        return filter_flags;
    }

    public static int parseShareTarget( String value )
    {
        // Default 1; the codes 3, 6 and 7 are not single bits, since 3 contains 2 and 6 contains
        // 4.
        int filter_flags = 1;

        if( value != null && !value.isEmpty() )
        {
            String strVal = value.toLowerCase();

            if( strVal.equals( "email" ) )
            {
                filter_flags = 2;
            }
            else if( strVal.equals( "facebook" ) )
            {
                filter_flags = 4;
            }
            else if( strVal.equals( "rpcloud" ) )
            {
                filter_flags = 3;
            }
            else if( strVal.equals( "sms" ) )
            {
                filter_flags = 7;
            }
            else if( strVal.equals( "public" ) )
            {
                filter_flags = 6;
            }
        }

        return filter_flags;
    }

    public static int parseItemState( String value )
    {
        // Default 1 for null, empty or unknown state; the known states map to 2, 3 and 4.
        int filter_flags = 1;

        if( value != null && !value.isEmpty() )
        {
            String strVal = value.toLowerCase();

            if( strVal.equals( "active" ) )
            {
                filter_flags = 2;
            }
            else if( strVal.equals( "deleted" ) )
            {
                filter_flags = 3;
            }
            else if( strVal.equals( "blocked" ) )
            {
                filter_flags = 4;
            }
        }

        return filter_flags;
    }
}
