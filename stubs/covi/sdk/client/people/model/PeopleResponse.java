/*
 * Stand-in for the CoVi people and vision SDK (vendor, not served): the answer listing every
 * person of the account.
 */
package covi.sdk.client.people.model;

import java.util.ArrayList;
import java.util.List;

public class PeopleResponse
{
	public List<PersonInfo> people = new ArrayList<PersonInfo>();
}
