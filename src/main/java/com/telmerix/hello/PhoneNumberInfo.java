/*
 * Maps contact phone-type constants from the platform's contacts provider to a display label and
 * to a ContactItemType, each through its own switch.
 */
package com.telmerix.hello;

import android.provider.ContactsContract.CommonDataKinds.Phone;

public class PhoneNumberInfo
{

    public static String phoneTypeToString(int type)
    {
        // Types other than home, mobile and work return an empty string.
        String display = "";
        switch (type)
        {
            case Phone.TYPE_HOME:
                display = "Home";
                break;
            case Phone.TYPE_MOBILE:
                display = "Mobile";
                break;
            case Phone.TYPE_WORK:
                display = "Work";
                break;
        }

        return (display);
    }

    public static ContactItemType phoneTypeToContactItemType(int type)
    {
    	// Types other than home, mobile and work stay Undefined.
    	ContactItemType display = ContactItemType.Undefined;
        switch (type)
        {
            case Phone.TYPE_HOME:
                display = ContactItemType.HomeNumber;
                break;
            case Phone.TYPE_MOBILE:
                display = ContactItemType.MobileNumber;
                break;
            case Phone.TYPE_WORK:
                display = ContactItemType.WorkNumber;
                break;
        }

        return (display);
    }
}
