/*
 * Wraps an ordered list of Section objects, read by index. It converts the list to and from a JSON
 * object holding one "sections" array, and builds short text summaries of it.
 */
package uk.co.tellefen.listengine;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * A group of sections, accessible by their section index.
 */
public class SectionList {
	List<Section> sections;

	public SectionList(List<Section> sections) {
		this.sections = sections;
	}

	/**
	 * An index at or past the end returns null rather than throwing; a negative index still
	 * reaches List.get and throws.
	 */
	public Section getSection(int index) {
		Section section = null;
		if (index < sections.size()) {
			section = sections.get(index);
		}
		return section;
	}

	public static JSONObject toJson(SectionList sectionList) throws JSONException {
		JSONArray sections = new JSONArray();
		for (int theSection = 0; theSection < sectionList.size(); theSection++) {
			sections.put(theSection, Section.toJson(sectionList.getSection(theSection)));
		}
		JSONObject json = new JSONObject();
		json.put("sections", sections);
		return json;
	}

	/**
	 * A null object gives one default section titled Section 1 with count 0 and offset 100, which
	 * overwrites the constructor's offset of 1. A JSONException partway through keeps the sections
	 * read before it.
	 */
	public static SectionList fromJson(JSONObject json) {
		List<Section> sections = new ArrayList<Section>();
		try {
			if (json != null) {
				JSONArray sectionsJson = json.getJSONArray("sections");
				for (int sectionIndex = 0; sectionIndex < sectionsJson.length(); sectionIndex++) {
					JSONObject sectionJson = (JSONObject) sectionsJson.get(sectionIndex);
					sections.add(Section.fromJson(sectionJson));
				}
			} else {
				// default - one section with no items.
				Section def = new Section("Section 1", 0, 1);
				def.offset = 100;
				sections.add(def);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		SectionList result = new SectionList(sections);
		return result;
	}

	public int size() {
		return this.sections.size();
	}

	public String describe(androidx.fragment.app.FragmentActivity context) {
		int count = this.size();
		return ((Integer) count).toString() + (count == 1 ? " section " : " sections ");
	}

	public String joinTitles(androidx.fragment.app.FragmentActivity context) {
		String result = "";
		// The separator goes in only once some text exists, so leading empty titles add nothing:
		// titles "", B give B, but A, "", C give "A, , C".
		for (Section section : sections) {
			if (!result.equals("")) {
				result += ", ";
			}
			result += section.title;
		}
		return result;
	}
}
