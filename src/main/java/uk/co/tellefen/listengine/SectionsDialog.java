/*
 * Edits an ordered list of sections, each with a title and a screen count. The list arrives as
 * JSON in the KEY_INITIAL_VALUE argument. initDialog parses it into a SectionList and shows it in
 * a drag-sortable list. An inline detail form either adds a section, when sectionNumberView reads
 * "new", or edits the tapped one. Deletion goes through a ConfirmDialogBase child, whose
 * onPositive removes the section. numSectionsView holds the count as text, capped at 200. OK is
 * refused while the form is open; otherwise it hands the sections, propertyType and the output
 * views to the target fragment. onSaveInstanceState writes the JSON back into the arguments, so a
 * recreated dialog parses the current list.
 */
package uk.co.tellefen.listengine;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.catalistapp.mab.R;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SectionsDialog extends BaseDialogFragment2 implements ConfirmDialogBase.ConfirmListener {

  private TextView numSectionsView;
  private TextView sectionNumberView;
  private TextView sectionTitleCaption;
  private EditText titleField;
  private EditText screenCountField;
  private Button deleteButton;
  private TableLayout sectionDetails;
  private DragSortListView sectionList;
  
  private SectionList sections;
  private String sectionsJson;
  private SectionAdapter sectionAdapter;
	private List<MabScreen> screens;
  private TextView outputTitleView;
  private TextView outputCountView;
  private String sectionTitle;
  
  public interface SectionsListener {
    public abstract void onSectionsConfirmed(SectionList section, int requestCode, TextView titleView, TextView countView);
  }
  
  /** drop listener invoked on item being dropped */
  private DragSortListView.DropListener sectionDropListener = new DragSortListView.DropListener() {
    @Override
    public void drop(int from, int to) {
        // Moves the dragged item through the adapter, then numbers every entry of
        // sections.sections by its index. For example, dropping the first of three rows at
        // position 2 leaves count values 0, 1, 2 in the new order.
        Section item = sectionAdapter.getItem(from);
     
        sectionAdapter.remove(item);
        sectionAdapter.insert(item, to);
        
        for(int i=0;i<sectionAdapter.getCount();i++) {
        	Section section = sectionAdapter.getItem(i);
        	
        	sections.sections.get(i).count = i;
        }
    }
  };

	@Override
	  public void initDialog() {
	    super.initDialog();
	    titleField = (EditText)dialogView.findViewById(R.id.et_section_title);
	    
	  	sectionDetails = (TableLayout)dialogView.findViewById(R.id.tbl_section_details);
	  	
	  	sectionList = (DragSortListView)dialogView.findViewById(R.id.dslv_sections);
	  	sectionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	  		@Override
	  		public void onItemClick(AdapterView<?> parent, View view,
	  				int pos, long id) {
	  			// Opens the form for an existing section with delete shown. The caption shows the
	  			// one-based number, while sectionNumberView keeps the zero-based position for
	  			// saving and deleting; for example, the third row gives caption "3:" and number
	  			// "2".
	  			sectionDetails.setVisibility(View.VISIBLE);
	  			deleteButton.setVisibility(View.VISIBLE);
	  			Section section = sections.getSection(pos);
	  			sectionTitleCaption.setText(getResources().getString(R.string.mab_sections_existing_section_title_caption) + " " + String.valueOf(pos + 1) + ":");
	  			sectionNumberView.setText(Integer.valueOf(pos).toString());
	  			titleField.setText(section.title);
	  			// In this edit path the screen count is read from, and written back to,
	  			// section.offset.
	  			screenCountField.setText(String.valueOf(section.offset));
	  		}

	  	});
	  	
	  	Button saveButton = (Button)dialogView.findViewById(R.id.btn_save_section_details);
	    saveButton.setOnClickListener(new View.OnClickListener() {
	      @Override
	      public void onClick(View view) {
	      	//Validate
	      	if (titleField.getText().toString().equals(""))
	      		showError("No title entered");
	      	else if (screenCountField.getText().toString().equals(""))
	      		showError("No number of screens entered");
	      	else {
	      		String sectionNumber = sectionNumberView.getText().toString();
	      		
	      		// An empty count text counts as zero sections.
	      		Integer numSections = numSectionsView.getText().toString().equals("") ? 0 : Integer.valueOf(numSectionsView.getText().toString());
	      		if (sectionNumber.equals("new"))
	      			numSections++;
	      		// Only a new section raises the count. With 200 sections, adding one gives 201,
	      		// which shows the error and saves nothing.
	      		if (numSections > 200)
	      			showError("Section limit reached");
	      		else {
	      			numSectionsView.setText(numSections.toString());
	      			// RangeInputFilter limits typed values to 1 through 1000, and the empty case
	      			// was rejected above.
	      			int screenCount = Integer.valueOf(screenCountField.getText().toString());
	      			if (sectionNumber.equals("new"))
	      			{
	      				// A new section gets the current list size and the typed screen count, and
	      				// is appended at the end.
	      				int offset = sections.size();
	      				sections.sections.add(new Section(titleField.getText().toString(), offset, screenCount));
	      			}
	      			else {
	      				// The zero-based position set when the row was tapped.
	      				int sectionNum = Integer.valueOf(sectionNumber);
	      				Section section = sections.sections.get(sectionNum);
	      				section.offset = screenCount;
	      				section.title = titleField.getText().toString();
	      			}
	      			
	      			sectionAdapter.notifyDataSetChanged();
	      			sectionDetails.setVisibility(View.GONE);
	      			// Clears the title and the section number but not the screen count.
	      			resetSectionFields();
	      		}
	      	}
	      }
	      });
	    
	    Button discardButton = (Button)dialogView.findViewById(R.id.btn_discard_section_details);
	  	discardButton.setOnClickListener(new View.OnClickListener() {
	
	  	@Override
	  	public void onClick(View view) 
	  	{
	  		resetSectionFields();
	  		sectionDetails.setVisibility(View.GONE);
	  	}
	    });
	  	
	    Button addButton = (Button)dialogView.findViewById(R.id.btn_mab_add_section);
	    addButton.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View view) 
	    {
	    	sectionDetails.setVisibility(View.VISIBLE);
	    	deleteButton.setVisibility(View.GONE);
	    	sectionTitleCaption.setText(getResources().getString(R.string.mab_sections_new_section_title_caption));
	    	// The "new" marker tells the save handler to append rather than edit.
	    	sectionNumberView.setText("new");
	    	screenCountField.setText("1");
	    	}
	    });
	    
	    deleteButton = (Button)dialogView.findViewById(R.id.btn_mab_delete_section);
	    deleteButton.setOnClickListener(new View.OnClickListener() {

		    @Override
		    public void onClick(View view) 
		    {
		    	// Request code 4 and the zero-based section position travel through the confirm
		    	// dialog to onPositive.
		    	ConfirmDialogBase confirm = new ConfirmDialogBase(getResources().getString(R.string.mab_sections_remove_section_caption),
		    			getResources().getString(R.string.mab_general_are_you_sure),
		    			SectionsDialog.this,
		    			4,
		    			Integer.valueOf(sectionNumberView.getText().toString()).intValue(),
		    			true);
		    	confirm.show(getChildFragmentManager(), "DEL_SECTION");
		    }
		    });
	    
	    // The listeners above read these views only on clicks, after initDialog has bound them.
	    numSectionsView = (TextView)findViewById(R.id.tv_mab_num_sections);
	    sectionTitleCaption = (TextView)findViewById(R.id.tv_section_title_caption);
	    sectionNumberView = (TextView)findViewById(R.id.tv_section_number);
	    screenCountField = (EditText)findViewById(R.id.et_num_screens_in_section);
	    InputFilter[] f = new InputFilter[1];
	    RangeInputFilter l = new RangeInputFilter("1", "1000");
	    f[0] = l;
	    screenCountField.setFilters(f);
	    
	    sectionsJson = getArguments().getString(KEY_INITIAL_VALUE);
	    // A missing or empty argument becomes the JSON for an empty section list.
	    if (sectionsJson == null || sectionsJson.equals("")) {
	    	try {
					 sectionsJson = SectionList.toJson(new SectionList(new ArrayList<Section>())).toString();
				} catch (JSONException e) {
					e.printStackTrace();
				}
	    }
	    	
	    try {
	    	// If building that JSON failed, fromJson is given null instead.
	    	if (sectionsJson != null && !(sectionsJson.equals("")))
	    	{
	    		JSONObject json = new JSONObject(sectionsJson);
		    	sections = SectionList.fromJson(json);
	    	}
	    	else
		    	sections = SectionList.fromJson(null);
	    	numSectionsView.setText(String.valueOf(sections.size()));
	    	
	    	setupSectionAdapter();
	    	
			} catch (JSONException e) {
				e.printStackTrace();
			}
	  }
	
	
  protected void resetSectionFields() {
  	titleField.setText("");
  	sectionNumberView.setText("");		
  }


	/**
	 * The OK handler below is a placeholder. The real one is attached after show, so that invalid
	 * input keeps the dialog open.
	 */
	@Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
  	
  	super.onCreateDialog(savedInstanceState);
  	
    dialogBuilder.setTitle(getResources().getString(R.string.mab_sections_dialog_title));
    
    dialogBuilder.setPositiveButton(getResources().getString(R.string.general_ok), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {
      }
  	});
  	
	  dialogBuilder.setNegativeButton(getResources().getString(R.string.general_cancel), new DialogInterface.OnClickListener() {
	      @Override
	      public void onClick(DialogInterface dialog, int id) {
	          
	      }
	  });

	  AlertDialog dialog = dialogBuilder.show();
	  AppUtils.styleDialog(dialog);
	  dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
	     @Override
	     public void onClick(View v) {
	    	 if (isInputValid()) {
             Fragment target = findTargetFragment();
             if (target != null)
                 ((SectionsListener)target).onSectionsConfirmed(sections, propertyType, getOutputTitleView(), getOutputCountView());
	    		 dismiss();
	    	 }
	     }
	     
	     private boolean isInputValid() {
	    	 boolean valid = true;
	    	 String errMessage = "";
	    	 // An empty count is refused, as is an open detail form with unsaved or undiscarded
	    	 // edits.
	    	 if (numSectionsView.getText().toString().equals("")) {
        	valid = false;
        	errMessage = "Please enter the number of mSections required (between 1 and " + String.valueOf(200) + ")";
        }
        else if (sectionDetails.getVisibility() == View.VISIBLE){
        	valid = false;
        	errMessage = "Please save or discard your changes to section " + titleField.getText().toString();
        }
        else {
        	valid = true;
        }
	    	 
	    	 if (valid == false) {
        	ConfirmDialogBase dialog = new ConfirmDialogBase();
        	dialog.setMessage(errMessage);
        	// The error is shown as a separate ConfirmDialogBase fragment, and the dialog stays
        	// open.
        	getFragmentManager().beginTransaction().add(dialog, "ERRDLG").commit();
        }
	    	 
	    	 return valid;
	     }
	  });
  	
    return dialog;
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState)  {
  	super.onSaveInstanceState(outState);
  	try {
			// Writing into the arguments, rather than outState, makes initDialog reparse the
			// edited list when the fragment is recreated.
			getArguments().putString(KEY_INITIAL_VALUE, SectionList.toJson(sections).toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
  }
  
  public TextView getOutputTitleView() {
    return outputTitleView;
	}
	public void setOutputTitleView(TextView outputTitleView) {
		this.outputTitleView = outputTitleView;
	}
	public TextView getOutputCountView() {
    return outputCountView;
	}
	public void setOutputCountView(TextView outputCountView) {
		this.outputCountView = outputCountView;
	}
	/** The title of the section that the module shows now. */
	public void setSectionTitle(String sectionTitle) {
		this.sectionTitle = sectionTitle;
	}

  @Override
  public void onPositive(String tag, int requestCode, long intent) {
  	// Request code 4 is the one the delete button gives its confirm dialog.
  	if (requestCode == 4)
  	{
  		Integer numSections = numSectionsView.getText().toString().equals("") ? 0 : Integer.valueOf(numSectionsView.getText().toString());
  		numSections--;
  		numSectionsView.setText(numSections.toString());
  		// The cast picks remove by index, using the position passed as intent, instead of remove
  		// by object.
  		sections.sections.remove((int)intent);
  		sectionAdapter.notifyDataSetChanged();
  		sectionDetails.setVisibility(View.GONE);
  	}
  }

  @Override
  public void onNegative(String tag, int requestCode, long intent) {
  }
  
  private void setupSectionAdapter() {
  	// Hands the adapter the live sections list, together with whatever list setScreens supplied by
  	// this point.
  	sectionAdapter = new SectionAdapter(getActivity(), R.layout.mab_section_row_dslv, R.id.tv_section_seq_num, sections.sections, screens); 
  	sectionList.setAdapter(sectionAdapter);
  	
    // Reorder the sections when a dragged item is dropped
    sectionList.setDropListener(sectionDropListener);
    sections.sections.size();
	}
  
	public void setScreens(List<MabScreen> screens) {
		this.screens = screens;
		
	}
  
  @Override
  public int getLayoutResId() {
    return R.layout.mab_dialog_sections_details;
  }

  @Override
  public int getRequestCode() {
    // Fixed request code identifying this dialog.
    return 10;
  }

}
