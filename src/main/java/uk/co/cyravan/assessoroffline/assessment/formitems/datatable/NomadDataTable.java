/*
 * A form item holding a table of rows, where each row is a DataTableRow of one form item per
 * column definition taken from the column XML. Construction builds a template row and rebuilds
 * saved rows from the element's "Column" entries. getView inflates a summary layout with a row
 * counter and a button. The button opens a viewer on a new first row when the table is empty, and
 * a row selection dialog otherwise. Rows live in rowList, are numbered from 1 and are renumbered
 * on delete; getDataAsXML writes every non-empty cell back out as a Column element.
 */
package uk.co.cyravan.assessoroffline.assessment.formitems.datatable;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.assessment.formitems.MultiLineTextField;
import uk.co.cyravan.assessoroffline.assessment.formitems.NomadCheckBox;
import uk.co.cyravan.assessoroffline.assessment.formitems.NomadFormItem;
import uk.co.cyravan.assessoroffline.assessment.formitems.NomadValidationView;
import uk.co.cyravan.assessoroffline.assessment.formitems.NomadValidator;
import uk.co.cyravan.assessoroffline.assessment.formitems.SingleLineTextField;
import uk.co.cyravan.assessoroffline.assessment.formitems.attachments.NomadAttachment;
import uk.co.cyravan.assessoroffline.assessment.formitems.date.NomadDatePicker;
import uk.co.cyravan.assessoroffline.assessment.formitems.multichoiceitems.MultiChoiceItem;

public class NomadDataTable extends NomadFormItem {
	
	/**
	 * TypeID attribute values that getColumn maps to the form-item class built for a column; a
	 * TypeID outside these leaves that column's item null.
	 */
	private static final int CONTROL_DATATABLE_ATTACHMENTS 		= 6;
	private static final int CONTROL_DATATABLE_SINGLE_LINE_TEXT = 1;
    private static final int CONTROL_DATATABLE_MULTI_LINE_TEXT  = 2;
    private static final int CONTROL_DATATABLE_DATE_PICKER      = 3;
    private static final int CONTROL_DATATABLE_MULTIPLE_CHOICE  = 4;
    private static final int CONTROL_DATATABLE_CHECKBOX         = 5;
	
	/**
	 * counterView, showButton and validationImageView are only assigned in getView, so methods
	 * that touch them (changeCounter, enableDisableView on an empty table) need getView to have
	 * run first.
	 */
	private TextView counterView;
	private RelativeLayout showButton;
	protected NomadValidationView validationImageView;
	private Boolean isEnabled = true;
	private Boolean created = false;
	
	/**
	 * Saved cell entries ("Column" elements of the constructor's element) that parseLogs groups
	 * into rows; null when no element was given.
	 */
	private NodeList logNodeList = null;
	private NodeList columnNodeList = null;
	
	private LayoutInflater inflater;
	/**
	 * Template row built for row 1 by setUpViews; in this class only its length is read, through
	 * getColumnSize.
	 */
	private NomadFormItem[] itemArray;
	/**
	 * Rows kept in ascending row-number order with numbers running 1..size; addNewRow appends at
	 * last+1 and deleteRow shifts later numbers down to keep that.
	 */
	private LinkedList <DataTableRow> rowList = new LinkedList<DataTableRow>();
	
	public NomadDataTable(Integer fieldID, Integer sectionID, Integer formID, String text, Integer viewID, Context activityContext, NodeList colNodeList, Element el, Integer publishOptionID) {
		super(fieldID, sectionID, formID, text, viewID, activityContext, publishOptionID);
		
		if(el != null){
			this.logNodeList = el.getElementsByTagName("Column");
		}
		
		// columnNodeList must be set before setUpViews, because createNewItemArray sizes and
		// builds every row from it.
		this.columnNodeList = colNodeList;
		
		setUpViews();	
	}
	
	
	 /**
	  * Views, node lists, inflater and the template item array are shared by reference with the
	  * source, while each row goes through DataTableRow's own copy constructor.
	  */
	 public NomadDataTable(NomadDataTable nomadDataTable) {
		super(nomadDataTable.fieldID, nomadDataTable.sectionID, nomadDataTable.formID, 
			  nomadDataTable.text, nomadDataTable.viewID, nomadDataTable.activityContext, 
			  nomadDataTable.publishOptionID);
		
		this.counterView = nomadDataTable.counterView;
		this.showButton = nomadDataTable.showButton;
		this.validationImageView = nomadDataTable.validationImageView;
		this.isEnabled = nomadDataTable.isEnabled;
		this.created = nomadDataTable.created;
		
		this.logNodeList    = nomadDataTable.logNodeList;
		this.columnNodeList = nomadDataTable.columnNodeList;
		this.inflater       = nomadDataTable.inflater;
		this.itemArray      = nomadDataTable.itemArray;
		
		for(int i=0;i<nomadDataTable.rowList.size(); i++){
			this.rowList.add(new DataTableRow(nomadDataTable.rowList.get(i)));
		}
		
	}


	/**
	 * Mixes the superclass hash with every field using the usual multiply-by-31 chain; the row
	 * list contributes through LinkedList.hashCode, which combines each row's hash in order.
	 */
	@Override
	    public int hashCode() {
	        final int prime = 31;
	        int result = super.hashCode();
	        result = prime * result
	                + ((columnNodeList == null) ? 0 : columnNodeList.hashCode());
	        result = prime * result
	                + ((counterView == null) ? 0 : counterView.hashCode());
	        result = prime * result + ((created == null) ? 0 : created.hashCode());
	        result = prime * result
	                + ((inflater == null) ? 0 : inflater.hashCode());
	        result = prime * result
	                + ((isEnabled == null) ? 0 : isEnabled.hashCode());
	        result = prime * result + Arrays.hashCode(itemArray);
	        result = prime * result + ((logNodeList == null) ? 0 : logNodeList.hashCode());
	        result = prime * result + ((rowList == null) ? 0 : rowList.hashCode());
	        result = prime * result + ((showButton == null) ? 0 : showButton.hashCode());
	        result = prime
	                * result
	                + ((validationImageView == null) ? 0 : validationImageView.hashCode());
	        return result;
	    }

	    /**
	     * Checks the same fields as hashCode so equal tables hash alike; rows are compared
	     * pairwise in order through LinkedList.equals.
	     */
	    @Override
	    public boolean equals(Object obj) {
	        Log.i("", "//// Comparing NomadDataTable!");
	        if (this == obj)
	            return true;
	        if (!super.equals(obj))
	            return false;
	        // Exact class match, so a subclass instance is never equal to a plain NomadDataTable.
	        if (getClass() != obj.getClass())
	            return false;
	        NomadDataTable other = (NomadDataTable) obj;
	        if (columnNodeList == null) {
	            if (other.columnNodeList != null)
	                return false;
	        } else if (!columnNodeList.equals(other.columnNodeList))
	            return false;
	        if (counterView == null) {
	            if (other.counterView != null)
	                return false;
	        } else if (!counterView.equals(other.counterView))
	            return false;
	        if (created == null) {
	            if (other.created != null)
	                return false;
	        } else if (!created.equals(other.created))
	            return false;
	        if (inflater == null) {
	            if (other.inflater != null)
	                return false;
	        } else if (!inflater.equals(other.inflater))
	            return false;
	        if (!Arrays.equals(itemArray, other.itemArray))
	            return false;
	        if (logNodeList == null) {
	            if (other.logNodeList != null)
	                return false;
	        } else if (!logNodeList.equals(other.logNodeList))
	            return false;
	        if (rowList == null) {
	            if (other.rowList != null)
	                return false;
	        } else if (!rowList.equals(other.rowList))
	            return false;
	        if (showButton == null) {
	            if (other.showButton != null)
	                return false;
	        } else if (!showButton.equals(other.showButton))
	            return false;
	        if (validationImageView == null) {
	            if (other.validationImageView != null)
	                return false;
	        } else if (!validationImageView.equals(other.validationImageView))
	            return false;
	        return true;
	    }

	/**
	 * Each call inflates a new layout and re-points counterView, showButton and
	 * validationImageView at the new views, so earlier views stop being updated.
	 */
	@SuppressLint("InflateParams")
	@Override
	public View getView() {
		
		inflater = (LayoutInflater) activityContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		layout = (RelativeLayout) inflater.inflate(R.layout.nomad_data_table_field, null);
		
		TextView fieldTitleView = (TextView) layout.findViewById(R.id.fieldTitleView);
        fieldTitleView.setText(text);
		
		counterView = (TextView) layout.findViewById(R.id.tableCounter);
		
		// Counter is filled straight away so a table rebuilt from saved data shows its row count,
		// not blank text.
		changeCounter();
		
		showButton  = (RelativeLayout) layout.findViewById(R.id.newTableButton);
		showButton.setId(viewID);
		
		
		ImageView validationImage = (ImageView) layout.findViewById(R.id.validationImageView);
        validationImageView = new NomadValidationView(validationImage, activityContext, this);
        validationImageView.getView();

		showButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Caps the table at 120 rows: with 119 rows a click still opens the dialog and can
				// add the 120th, with 120 or more only the toast is shown.
				if(rowList.size() > 119){
										
					Toast.makeText	(activityContext,
		                    		"There are currently too many rows in the data table. " +
		                    		"Adding a new row has been canceled",
		                    		Toast.LENGTH_SHORT).show();
					
				}else{
					showSelectTableInstanceFragment();
				}
				
			}
		});
		
		// Runs after validationImageView exists so the icon reflects the current rows when the
		// view first appears.
		validate();
		
		return layout;
	}
	
	/**
	 * Not called by addNewRow or deleteRow, so callers that change rowList outside
	 * showSelectTableInstanceFragment must refresh the counter themselves.
	 */
	public void changeCounter(){
		counterView.setText(rowList.size() + "");
	}
	
	/**
	 * Row numbers start at 1, so only row 1 has nothing before it.
	 */
	public Boolean canGoBack(Integer row){
		if(row != 1){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Because numbering runs 1..size, the last row's number equals the list size; with 3 rows, row
	 * 3 cannot go forward and rows 1 and 2 can.
	 */
	public Boolean canGoForward(Integer row){
		if(row != rowList.size()){
			return true;
		}else{
			return false;
		}
	}
	
	
	public Integer listSize(){
		return rowList.size();
	}
	
	public Integer getColumnSize(){
		return itemArray.length;
	}
	
	/**
	 * Linear search by row number; the placeholder text comes back when no row carries that
	 * number.
	 */
	public String getData(Integer row){
		
		String allData = "No Data Found";
		
		for(DataTableRow temp : rowList){
			if(temp.getRowNumber() == row){
				allData = temp.getAllData();
				break;
			}
		}
		
		return allData;
	}
	
	public Boolean isEnabled(){
		return isEnabled;
	}
	
	/**
	 * No break, so if several rows matched the last one's view would be returned; null when none
	 * matches.
	 */
	public View getViewList(Integer row, Integer column){
		View v = null;
		
		for(DataTableRow tempDTR : rowList){
			if(tempDTR.getRowNumber() == row){
				v  = tempDTR.getView(column);
			}
		}
		
		return v;
	}
	
	public void setCreated(Boolean created){
		this.created = created;
	}
	
	public Boolean getCreated(){
		return created;
	}
	
	/**
	 * Removes the first row with the given number, then lowers every later row's number by one so
	 * numbering stays contiguous; e.g. rows 1,2,3,4 with row 2 deleted leave three rows renumbered
	 * 1,2,3.
	 */
	public void deleteRow(Integer row){
		Boolean temp = false;
		
		Iterator<DataTableRow> it = rowList.iterator();
		
		while (it.hasNext()) {
			DataTableRow dtr = it.next();
		
			// Once the flag is set the row has already been removed, so every remaining row only
			// needs renumbering.
			if(temp){
				dtr.setRowNumber(dtr.getRowNumber() - 1);
				continue;
			}
		
			if(dtr.getRowNumber() == row){
				if(!temp){
					it.remove();
					temp = true;
				}
			}
		}
	}
	
	/**
	 * A row of -1 appends an empty row numbered after the last one, or row 1 when the table is
	 * empty; any other value appends a copy of the row carrying that number.
	 */
	public void addNewRow(Integer row){
		
		DataTableRow dtr = null;
		
		if (row != -1){
		      for(DataTableRow temp : rowList){
		          if(temp.getRowNumber() == row){
		              // The copy always goes to the end as last+1, not next to its source; e.g.
		              // copying row 2 of 5 creates row 6.
		              dtr = new DataTableRow((rowList.getLast().getRowNumber()+1), 
		                                        createNewItemArray(rowList.getLast().getRowNumber()+1));
		              
		              // Values copy column by column by type; this relies on both rows being built
		              // from the same columnNodeList, so column x has the same class in source and
		              // copy.
		              for (int x = 0; x < columnNodeList.getLength(); x++){
		                      if(dtr.getColumn(x) instanceof SingleLineTextField){
		                          ((SingleLineTextField)dtr.getColumn(x)).setData(((SingleLineTextField)temp.getColumn(x)).getData());
		                      }else if(dtr.getColumn(x) instanceof MultiLineTextField){
		                          ((MultiLineTextField)dtr.getColumn(x)).setData(((MultiLineTextField)temp.getColumn(x)).getData());
		                      }else if(dtr.getColumn(x) instanceof NomadDatePicker){
		                          ((NomadDatePicker)dtr.getColumn(x)).setDate(((NomadDatePicker)temp.getColumn(x)).getDate());
		                      }else if(dtr.getColumn(x) instanceof NomadCheckBox){
		                          ((NomadCheckBox)dtr.getColumn(x)).setChecked(((NomadCheckBox)temp.getColumn(x)).getChecked());
		                      }else if(dtr.getColumn(x) instanceof NomadAttachment){
		                          ((NomadAttachment)dtr.getColumn(x)).setData(((NomadAttachment)temp.getColumn(x)).getData());
		                      }else if(dtr.getColumn(x) instanceof MultiChoiceItem){
		                          ((MultiChoiceItem)dtr.getColumn(x)).setData(((MultiChoiceItem)temp.getColumn(x)).getData());
		                      }
		              }
		            
		             break;
		         }
		     }
		    
			
		}else{
			if(rowList.size() == 0){
				dtr = new DataTableRow(1, createNewItemArray(1));	
			}else{
			
				dtr = new DataTableRow((rowList.getLast().getRowNumber()+1), 
						               createNewItemArray(rowList.getLast().getRowNumber()+1));
			}
		}
		
		rowList.add(dtr);
	}
	
	public LinkedList<DataTableRow> getRowList(){
		return rowList;
	}
	
	/**
	 * Tells the row with this number to save its cells; other rows are untouched.
	 */
	public void saveData(Integer row){
		for(DataTableRow dtr : rowList){
			if(dtr.getRowNumber() == row){
				dtr.saveData();
			}
		}
	}
	
	/**
	 * The template row is built for row 1 before saved data is parsed, and parsing is skipped when
	 * there are no saved entries.
	 */
	private void setUpViews() {
		itemArray = createNewItemArray(1);

		if (logNodeList != null && logNodeList.getLength() > 0) {
			   	parseLogs();
		}
	}
	
	/**
	 * Hides the soft keyboard and briefly makes the button focusable in touch mode, so focus moves
	 * off any text field, then restores normal tap behaviour.
	 */
	public void showSelectTableInstanceFragment(){
		
		try{
			InputMethodManager inputManager = (InputMethodManager) activityContext.getSystemService(Context.INPUT_METHOD_SERVICE); 
	         inputManager.hideSoftInputFromWindow(((Activity)activityContext).getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
			
			showButton.setFocusableInTouchMode(true);
			showButton.requestFocus();
			showButton.setFocusableInTouchMode(false);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// activityContext must be a FragmentActivity here, otherwise the cast throws.
		FragmentManager fm = ((FragmentActivity)activityContext).getSupportFragmentManager();
		// An empty table skips the selection dialog: row 1 is created and the viewer opens on it,
		// with listSize() (now 1) as the row to show.
		if(rowList.size() == 0){
			addNewRow(-1);
			changeCounter();
			TableViewerFragment instanceDialog = TableViewerFragment.newInstance(text, getFieldID(), listSize());
			instanceDialog.setCallback((NomadDataTable)this);
			instanceDialog.show(fm, "fragment_edit_name");
		}else{
			// With rows present, the selection dialog is opened with -1, the same value addNewRow
			// treats as no source row.
			SelectTableInstanceFragment instanceDialog = SelectTableInstanceFragment.newInstance(text, fieldID, -1);
			instanceDialog.setCallback((NomadDataTable)this);
			instanceDialog.show(fm, "tableSessionFragment");
		}
	}
	
	/**
	 * Reads the column's TypeID and ID attributes with Integer.parseInt, so a missing or
	 * non-numeric value throws NumberFormatException; date, multiple choice and attachment cells
	 * also receive the row number.
	 */
	private NomadFormItem getColumn(Element el, Integer x, Integer row){
		Integer type = Integer.parseInt(el.getAttribute("TypeID"));
		NomadFormItem nfi = null;
		
		//Create the form item matching the column type
		switch (type) {
		case CONTROL_DATATABLE_SINGLE_LINE_TEXT:
		    nfi = new SingleLineTextField(fieldID,
		                                  null,
		                                  null,
		                                  el.getAttribute("Text"),
		                                  Integer.parseInt(el.getAttribute("ID")),
		                                  getActivityContext());
		    
		    break;
		case CONTROL_DATATABLE_MULTI_LINE_TEXT:
		    nfi = new MultiLineTextField(fieldID,
		                                 null,
		                                 null,
		                                 el.getAttribute("Text"),
		                                 Integer.parseInt(el.getAttribute("ID")),
		                                 getActivityContext());
		    break;
		case CONTROL_DATATABLE_DATE_PICKER:
		    	
		    nfi = new NomadDatePicker(fieldID,
		                                   null,
		                                   null,
		                                   el.getAttribute("Text"),
		                                   Integer.parseInt(el.getAttribute("ID")),
		                                   getActivityContext(), row);
		    
		    break;
		case CONTROL_DATATABLE_MULTIPLE_CHOICE:
		    nfi = new MultiChoiceItem(fieldID,
		                              null,
		                              null,
		                              el.getAttribute("Text"),
		                              Integer.parseInt(el.getAttribute("ID")),
		                              getActivityContext(),row,el);
		    break;
		case CONTROL_DATATABLE_CHECKBOX:
		    nfi = new NomadCheckBox(fieldID,
		                                   null,
		                                   null,
		                                   el.getAttribute("Text"),
		                                   Integer.parseInt(el.getAttribute("ID")),
		                                   getActivityContext());
		    break;
		case CONTROL_DATATABLE_ATTACHMENTS:
			
			System.out.println("APB TESTING " + el.getAttribute("ID"));
			
		    nfi = new NomadAttachment(fieldID,
		                              null,
		                              null,
		                              el.getAttribute("Text"),
		                              Integer.parseInt(el.getAttribute("ID")),
		                              getActivityContext(),
		                              row);
		    break;
		default:
		    break;
		}
		
		// Every built cell, even a null one from an unmatched TypeID, is passed on to get a
		// validator from the column's first Properties element.
		setValidatior(el.getElementsByTagName("Properties"), nfi, type);
		
		return nfi;
	}

	/**
	 * Mandatory is set only when the attribute is exactly "True". DOM getAttribute gives an empty
	 * string for an absent attribute, so the empty checks leave the length and Rows values null in
	 * that case.
	 */
	private void setValidatior(NodeList FieldProperties, NomadFormItem newItem, Integer type) {
	        boolean Mandatory = false; 
	        Integer MinLength = null;
	        Integer MaxLength = null;
	        Integer rows = null;
	        
	        if(FieldProperties != null && FieldProperties.getLength() > 0){
	            Element propertyEl = (Element) FieldProperties.item(0);
	                
	            String MandatoryS = propertyEl.getAttribute("Mandatory");
	                
	            if(MandatoryS != null){
	                if(MandatoryS.equals("True"))
	                    Mandatory = true;
	            }
	                
	                // Length limits are read only for single-line (1) and multi-line (2) text
	                // columns, and every other type gets null limits.
	                if (type.equals(1) || type.equals(2)) {
	                    String MinLengthS = propertyEl.getAttribute("MinLength");
	                    if(MinLengthS != null && !MinLengthS.equals(""))
	                        MinLength = Integer.parseInt(MinLengthS);
	                    
	                    String LengthS = propertyEl.getAttribute("Length");
	                    if(LengthS != null && !LengthS.equals(""))
	                        MaxLength = Integer.parseInt(LengthS);
	                }
	                
	                // Rows is parsed for every type, but only a MultiLineTextField receives it.
	                String rowS = propertyEl.getAttribute("Rows");
	                if(rowS != null && !rowS.equals("")){
	                    rows = Integer.parseInt(rowS);
	                }
	        }
	        
	        NomadValidator validator = new NomadValidator(Mandatory, MinLength, MaxLength, newItem);
	            
	        if(newItem instanceof MultiLineTextField){
	            ((MultiLineTextField)newItem).setNomadValidator(validator, rows);
	        }else{
	            newItem.setNomadValidator(validator);
	        }
	}
	
	/**
	 * Assumes entries arrive grouped by their Row attribute: a new DataTableRow starts whenever
	 * Row changes, so Row values 1,1,2 give two rows. A Row value that reappears after a different
	 * one starts another row with that same number.
	 */
	private void parseLogs(){
		
		Integer currentRow = 0;
		DataTableRow dtr = null;
		
		for (int x = 0; x < logNodeList.getLength(); x++) {
			Element el = (Element) logNodeList.item(x);
			
			// currentRow 0 marks that no row has been started yet, so the first entry opens the
			// first row.
			if(currentRow == 0){
				currentRow = Integer.parseInt(el.getAttribute("Row"));
				dtr = new DataTableRow(Integer.parseInt(el.getAttribute("Row")),
									   createNewItemArray(Integer.parseInt(el.getAttribute("Row"))));
			}
			
			if(currentRow != Integer.parseInt(el.getAttribute("Row"))){
				rowList.add(dtr);
				dtr = new DataTableRow(Integer.parseInt(el.getAttribute("Row")),
									   createNewItemArray(Integer.parseInt(el.getAttribute("Row"))));
				currentRow = Integer.parseInt(el.getAttribute("Row"));
			}
				dtr.setColumnData(el);
		}
		
		// The loop only adds a row when the next one starts, so the last row in progress is added
		// here.
		rowList.add(dtr);
	}
	
	/**
	 * Builds one fresh form item per column definition, in column order, so index x in any row
	 * always refers to the same column.
	 */
	private NomadFormItem[] createNewItemArray(Integer row) {

			NomadFormItem[] temp = new NomadFormItem[columnNodeList.getLength()];

			for (int x = 0; x < columnNodeList.getLength(); x++) {

				Element el = (Element) columnNodeList.item(x);

				temp[x] = getColumn(el, x, row);
			}

			return temp;
	}
	
	
	/**
	 * Writes a Columns element with one Column child for every cell whose getDataText is non-null,
	 * so empty cells are left out. Each child carries the cell's viewID as ID, its DataID or "0",
	 * and the row number, and wraps the cell's own XML.
	 */
	@Override
	 public Element getDataAsXML(Document doc) {
	     
	     Element Columns = doc.createElement("Columns");
	     
	     for(DataTableRow temp : rowList){
	          for(int x=0; x < temp.getLogList().length; x++){
	              if(temp.returnColumnForDocument(x).getDataText() != null){
	                    Element Column = doc.createElement("Column");
	                    Column.setAttribute("ID", temp.returnColumnForDocument(x).getViewID().toString());
	                    
	                    if(temp.returnColumnForDocument(x).getDataID() != null){
	                        Column.setAttribute("DataID", temp.returnColumnForDocument(x).getDataID()+"");
	                    }else
	                        Column.setAttribute("DataID", "0");
	                    
	                    Column.setAttribute("Row", temp.getRowNumber().toString());
	                    
	                    if(temp.returnColumnForDocument(x) instanceof SingleLineTextField){
	                        Column.appendChild(((SingleLineTextField)temp.returnColumnForDocument(x)).getDataAsXML(doc));
	                    }else if(temp.returnColumnForDocument(x) instanceof MultiLineTextField){
	                        Column.appendChild(((MultiLineTextField)temp.returnColumnForDocument(x)).getDataAsXML(doc));
	                    }else if(temp.returnColumnForDocument(x) instanceof NomadDatePicker){
	                        Column.appendChild(((NomadDatePicker)temp.returnColumnForDocument(x)).getDataAsXML(doc));
	                    }else if(temp.returnColumnForDocument(x) instanceof NomadCheckBox){
	                        Column.appendChild(((NomadCheckBox)temp.returnColumnForDocument(x)).getDataAsXML(doc));
	                    }else if(temp.returnColumnForDocument(x) instanceof NomadAttachment){
	                        Column.appendChild(((NomadAttachment)temp.returnColumnForDocument(x)).getDataAsXML(doc));
	                    }else if(temp.returnColumnForDocument(x) instanceof MultiChoiceItem){
	                        Column.appendChild(((MultiChoiceItem)temp.returnColumnForDocument(x)).getDataAsXML(doc));
	                    }
	                    
	                    Columns.appendChild(Column);
	              }
	          }
	      }
	     
	     return Columns;
	 }
	
	/**
	 * The text itself carries no data; being non-null only marks that at least one row exists, and
	 * null means the table is empty.
	 */
	@Override
	public String getDataText() {
		
		if(rowList.size() == 0)
			return null;
		else
			return "A";
	}
	
	/**
	 * Returns isValid as left after the validator runs; the icon is only changed for mandatory
	 * tables: hidden when disabled, positive when valid, moderate otherwise.
	 */
	@Override
	public boolean validate() {
	    
	    if(validator != null){
    		validator.performValidation();
    		
    		if(validator.isMandatory())
    		    if (validationImageView != null) {
                    if (!isEnabled) {
                        validationImageView.hideImage();
                    } else if (isValid) {
                        validationImageView.showPositiveImage();
                    } else {
                        validationImageView.showModerateImage();
                    }
                }
	    }
		
		return isValid;
	}
	
	/**
	 * An empty mandatory table is invalid. Otherwise every cell is walked and the walk stops at
	 * the first mandatory cell that reports invalid, setting isValid false; any other cell it
	 * visits sets isValid true.
	 */
	@Override
	public void checkIfMandatory() {
		
		if(validator.isMandatory()){
			if(rowList.size() == 0 || rowList == null){
				isValid = false;
			} else {
				rows:
				for(DataTableRow dtr : rowList){
					NomadFormItem[] nfi = dtr.getLogList();
					for(int x=0; x < nfi.length; x++){
						if(nfi[x].getNamadValidator() != null){ 
							if(nfi[x].getNamadValidator().isMandatory()){
								if(nfi[x].isValid()){
									isValid = true;
								}else{
									isValid = false;
									break rows;
								}
							}else{
								isValid = true;
							}
						}else{
							isValid = true;
						}
					}
				}
			}
		}
	}

	/**
	 * Length checks do nothing for the table as a whole, and its validity comes from
	 * checkIfMandatory.
	 */
	@Override
	public void checkMinLength(Integer MinLength) {
		
	}

	@Override
	public void checkMaxLength(Integer MaxLength) {
		
	}

	@Override
	public void checkLength(Integer MinLength, Integer MaxLength) {
		
	}
	
	/**
	 * Passes the enabled state to every row; the add button's clickability is only changed while
	 * the table has no rows.
	 */
	@Override 
	public void enableDisableView(boolean enabled){
	    isEnabled = enabled;
	    
	    for(DataTableRow dtr : rowList){
	        dtr.setEnabled(enabled);
	    }
	    
	    if(rowList.size() == 0)
	        showButton.setClickable(enabled);
	}
	
	/**
	 * An empty table asks for at least one entry; otherwise the message follows isValid as set by
	 * checkIfMandatory.
	 */
	@Override
	public String getValidationMessage() {
        if(rowList == null || rowList.size() == 0){
            return "You Must Create At Least 1 Entry Within The Data Table";
        }else{
            if(!isValid){
                return "There Are Incomplete Sections.";
            }else{
                return "All Sections Are Complete.";
            }
        }
    }
}
