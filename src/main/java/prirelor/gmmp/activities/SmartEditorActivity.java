/*
 * Edits a smart list: its name, match mode, sort order, direction, limit and a variable set of
 * rules, each shown as an inflated row. onCreate loads the list named by the "spl_filename" extra,
 * if there is one, and loadSmartList fills the header controls and builds one row per stored rule,
 * or a single default row. Rows live in the rows map keyed by an increasing ruleCounter tag, so
 * sorted keys give display order. Saving, instance-state saving and removal all go through that
 * map, and each row's operators and value editor come from rowTypes.
 */
package prirelor.gmmp.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import prirelor.gmmp.R;
import prirelor.gmmp.data.smart.SmartList;
import prirelor.gmmp.data.smart.SmartRule;
import prirelor.gmmp.theme.ThemeManager;
import prirelor.gmmp.theme.ViewInflater;
import prirelor.gmmp.util.ActivityUtils;
import prirelor.gmmp.util.Logger;
import prirelor.gmmp.views.ConfirmDialog;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;

public class SmartEditorActivity extends BaseActivity {

    @InjectView(R.id.mainLayout)
    LinearLayout m_MainLayout;
    @InjectView(R.id.match_selector)
    Spinner m_MatchSpinner;
    @InjectView(R.id.order_selector)
    Spinner m_OrderSpinner;
    @InjectView(R.id.ascdesc_selector)
    Spinner m_AscDescSpinner;
    @InjectView(R.id.name_entry)
    EditText m_NameTextView;
    @InjectView(R.id.limit_entry)
    EditText m_LimitEditText;

    /**
     * Loaded from the intent's file in onCreate. It stays null when no file was given, and
     * loadSmartList then starts with one default rule.
     */
    SmartList smartList;
    /**
     * Rule rows keyed by their tag from ruleCounter. Tags only grow, so sorted keys reproduce the
     * order in which rows were added, even after removals.
     */
    HashMap<Integer, View> rows;
    /**
     * Maps a field spinner position (0 to 13) to the operator array and value layout for that
     * field. initRowTypes fills it before any row is built.
     */
    SparseArray<RowType> rowTypes;
    /**
     * Next row tag. After the increment it is also the number shown in the new row's header.
     */
    int ruleCounter;

    View.OnClickListener addRuleListener = new AddRuleClickListener(this);

    /**
     * Shared by every row's remove button. removeRule expects the Integer tag that addRule stores
     * on that button.
     */
    View.OnClickListener removeRuleListener = new RemoveRuleClickListener(this);

    /**
     * Builds a spinner adapter over a string-array resource using the themed context, so spinner
     * text follows the current theme. addRule later casts the operator spinner's adapter back to
     * ArrayAdapter to read operator labels.
     */
    private ArrayAdapter createAdapter(int p_ResId) {
        Resources res = this.getResources();
        ArrayAdapter adapter = new ArrayAdapter<>(ThemeManager.getInstance().getThemedContext(),
                R.layout.spinner_theme_dark,
                res.getStringArray(p_ResId));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        return adapter;
    }

    /**
     * Returns the text of the rule_value editor under p_View, or an empty string when there is
     * none, so callers can carry a typed value across a layout swap.
     */
    private String getRuleValue(View p_View) {
        String l_Value = "";

        EditText l_EditText = ButterKnife.findById(p_View, R.id.rule_value);
        if (l_EditText != null) {
            l_Value = l_EditText.getEditableText().toString();
        }

        return l_Value;
    }

    /**
     * Inflates one rule row and appends it to m_MainLayout. setupRuleFields must install the
     * operator adapter before getItem(p_Oper) reads the operator label, and updateRuleLayout may
     * then replace the value editor for time or date operators. A null p_Value keeps the text the
     * row already holds, and a p_TimeMetric below zero picks a default time unit.
     */
    private void addRule(final int p_Field, final int p_Oper, final int p_TimeMetric, final String p_Value) {
        final View l_View = ViewInflater.inflate(this, R.layout.smart_rule_layout, null, false);
        Spinner l_FieldSpinner = ButterKnife.findById(l_View, R.id.rule_field_selector);
        final Spinner l_OperSpinner = ButterKnife.findById(l_View, R.id.rule_oper_selector);
        ImageButton l_AddButton = ButterKnife.findById(l_View, R.id.add_button);
        final ImageButton l_RemoveButton = ButterKnife.findById(l_View, R.id.remove_button);
        final LinearLayout l_RuleLayout = ButterKnife.findById(l_View, R.id.rule_layout);
        TextView l_RuleHeader = ButterKnife.findById(l_View, R.id.rule_header);
        View l_Line = ButterKnife.findById(l_View, R.id.line);

        if (l_Line != null) {
            l_Line.setBackgroundColor(ThemeManager.getInstance().getThemeColors().getLineColor());
        }

        // Without a field spinner the row is never set up or registered, so nothing is added.
        if (l_FieldSpinner == null) {
            return;
        }

        // Field spinner setup
        l_FieldSpinner.setAdapter(createAdapter(R.array.smart_rule_field));

        setupRuleFields(l_RuleLayout, l_OperSpinner, p_Value, p_Field, p_TimeMetric);

        l_FieldSpinner.setOnItemSelectedListener(new FieldSelectedListener(this, p_Field, l_RuleLayout, l_OperSpinner));

        final ArrayAdapter l_Adapter = (ArrayAdapter) l_OperSpinner.getAdapter();

        String l_Entry = (String) l_Adapter.getItem(p_Oper);
        updateRuleLayout(l_RuleLayout, l_Entry, p_Value, p_TimeMetric);

        l_OperSpinner.setOnItemSelectedListener(new OperatorSelectedListener(this, p_Oper, l_OperSpinner, l_RuleLayout));

        l_FieldSpinner.setSelection(p_Field);
        l_OperSpinner.setSelection(p_Oper);

        l_AddButton.setOnClickListener(addRuleListener);

        // The tag is taken before the increment: the first row gets tag 0 and header number 1, the
        // second gets tag 1 and header 2.
        Integer l_Tag = ruleCounter++;
        // A row added while the map is empty (the first row, or the first one after
        // removeAllRules) gets no remove button, so it cannot be removed through its own row.
        if (rows.size() != 0) {
            l_RemoveButton.setOnClickListener(removeRuleListener);
            l_RemoveButton.setTag(l_Tag);
        } else {
            l_RemoveButton.setVisibility(View.GONE);
        }

        if (l_RuleHeader != null) {
            l_RuleHeader.setText(this.getResources().getString(R.string.smart_rule_header, ruleCounter));
        }

        rows.put(l_Tag, l_View);
        m_MainLayout.addView(l_View);
    }

    /**
     * Writes p_Value into the row's rule_value editor if the current layout has one, and does
     * nothing otherwise.
     */
    private void setRuleValue(View p_View, String p_Value) {
        EditText l_EditText = ButterKnife.findById(p_View, R.id.rule_value);
        if (l_EditText != null) {
            l_EditText.setText(p_Value);
        }
    }

    /**
     * Rebuilds a row for a newly chosen field. It swaps the operator spinner's adapter for that
     * field's operator list and replaces the value area with the field's layout. p_Field must be a
     * key of rowTypes, or l_RowType is null. When p_Value is null, the text typed before the swap
     * is read first and written into the new editor.
     */
    final void setupRuleFields(LinearLayout p_RuleLayout, Spinner p_OperSpinner, String p_Value, int p_Field, int p_TimeMetric) {
        String l_Value = p_Value;
        if (l_Value == null) {
            l_Value = this.getRuleValue(p_RuleLayout);
        }

        RowType l_RowType = this.rowTypes.get(p_Field);

        p_OperSpinner.setAdapter(createAdapter(l_RowType.operatorArrayId));

        p_RuleLayout.removeAllViews();
        View l_View = ViewInflater.inflate(this, l_RowType.layoutId, p_RuleLayout, false);

        p_RuleLayout.addView(l_View);
        this.setRuleValue(p_RuleLayout, l_Value);

        // Only layouts with a time-unit spinner, such as field 7's, have this view. A negative
        // p_TimeMetric selects the first unit.
        Spinner l_TimeSpinner = ButterKnife.findById(p_RuleLayout, R.id.smart_time_metric);
        if (l_TimeSpinner != null) {
            l_TimeSpinner.setAdapter(createAdapter(R.array.smart_rule_time_metrics));

            if (p_TimeMetric < 0) {
                l_TimeSpinner.setSelection(0);
            } else {
                l_TimeSpinner.setSelection(p_TimeMetric);
            }
        }
    }

    /**
     * Replaces the value area when the chosen operator label needs another editor. The two "in the
     * last" labels get the time-unit layout, and the less-than and more-than labels get the
     * date-picker layout. Any other label leaves the area as setupRuleFields built it. Matching
     * uses the displayed localized strings, so the operator arrays and these string resources must
     * agree.
     */
    final void updateRuleLayout(LinearLayout p_RuleLayout, String p_Entry, String p_Value, int p_TimeMetric) {
        if (p_Entry.equals(this.getString(R.string.smart_rule_oper_in_the_last)) ||
                p_Entry.equals(this.getString(R.string.smart_rule_oper_not_in_the_last))) {
            String l_Value = p_Value;
            if (l_Value == null) {
                l_Value = this.getRuleValue(p_RuleLayout);
            }

            p_RuleLayout.removeAllViews();
            View l_View = ViewInflater.inflate(this, R.layout.smart_rule_mode_time, p_RuleLayout, false);
            p_RuleLayout.addView(l_View);

            Spinner l_TimeSpinner = ButterKnife.findById(p_RuleLayout, R.id.smart_time_metric);
            l_TimeSpinner.setAdapter(createAdapter(R.array.smart_rule_time_metrics));
            // The value is only carried over when a time metric was given
            if (p_TimeMetric < 0) {
                // With no stored unit, position 3 of the time-metric array is preselected and the
                // freshly inflated value field is left as it is.
                l_TimeSpinner.setSelection(3);
            } else {
                l_TimeSpinner.setSelection(p_TimeMetric);

                this.setRuleValue(p_RuleLayout, l_Value);
            }
        } else if (p_Entry.equals(this.getString(R.string.smart_rule_oper_less_than)) ||
                p_Entry.equals(this.getString(R.string.smart_rule_oper_more_than))) {
            String l_Value = p_Value;
            if (l_Value == null) {
                l_Value = this.getRuleValue(p_RuleLayout);
            }

            p_RuleLayout.removeAllViews();
            View l_View = ViewInflater.inflate(this, R.layout.smart_rule_mode_datepicker, p_RuleLayout, false);
            p_RuleLayout.addView(l_View);
            this.setRuleValue(p_RuleLayout, l_Value);

            // Runs after the value is written, because setupDatePicker parses that text.
            this.setupDatePicker(p_RuleLayout);
        }
    }

    /**
     * p_Key must be the Integer tag stored on the row's remove button.
     */
    final void removeRule(Object p_Key) {
        View l_View = rows.remove(p_Key);
        m_MainLayout.removeView(l_View);
    }

    /**
     * Parses the row's current value with the device's short date format and keeps it if it
     * parses. Otherwise, including when the value is empty, the editor gets today's date in the
     * same format. The calendar set here goes to the picker listener as its starting date.
     */
    private void setupDatePicker(View p_View) {
        String l_Value = getRuleValue(p_View);
        Button l_Button = ButterKnife.findById(p_View, R.id.datepick_button);
        final EditText l_EditText = ButterKnife.findById(p_View, R.id.rule_value);

        final DateFormat l_DF = android.text.format.DateFormat.getDateFormat(this);
        final Calendar l_Cal = Calendar.getInstance();
        String l_Result;

        try {
            l_Cal.setTime(l_DF.parse(l_Value));
            l_Result = l_Value;
        } catch (ParseException e) {
            l_Result = l_DF.format(l_Cal.getTime());
        }

        l_EditText.setText(l_Result);

        l_Button.setOnClickListener(new DatePickerClickListener(this, l_Cal, l_EditText, l_DF));
    }

    /**
     * Resets rows, installs the three header adapters, then copies smartList into the controls.
     * Position 0 means match-all for the match spinner and ascending for the direction spinner,
     * the same mapping saveSmartList reads back. Each stored rule becomes a row in list order, and
     * a missing list or an empty rule list gives one default row.
     */
    private void loadSmartList() {
        rows = new HashMap<>();

        m_MatchSpinner.setAdapter(createAdapter(R.array.smart_rule_match));
        m_OrderSpinner.setAdapter(createAdapter(R.array.smart_rule_order));
        m_AscDescSpinner.setAdapter(createAdapter(R.array.smart_rule_ascdesc));

        if (smartList != null) {
            m_MatchSpinner.setSelection(smartList.isMatchAll() ? 0 : 1);
            m_OrderSpinner.setSelection(smartList.getOrder());
            m_AscDescSpinner.setSelection(smartList.isAscending() ? 0 : 1);
            m_LimitEditText.setText(String.valueOf(smartList.getLimit()));
            m_NameTextView.setText(smartList.getName());
        }

        if (smartList == null) {
            addDefaultRule();
        } else {
            ArrayList<SmartRule> l_Rules = smartList.getRules();

            if (l_Rules.size() <= 0) {
                addDefaultRule();
            } else {
                for (SmartRule l_Rule : l_Rules) {
                    this.addRule(l_Rule.getField(), l_Rule.getOperator(), l_Rule.getTimeMetric(), l_Rule.getValue());
                }
            }
        }
    }

    /**
     * Called from onDestroy. It empties the layout, then ButterKnife.reset nulls the injected view
     * fields, so no code that uses them may run afterwards.
     */
    private void clearViews() {
        m_MainLayout.removeAllViews();
        ButterKnife.reset(this);

        rows = null;
        addRuleListener = null;
        removeRuleListener = null;
    }

    /**
     * Field 0, operator 0, no time unit and a null value, so the row keeps its freshly inflated
     * contents.
     */
    final void addDefaultRule() {
        this.addRule(0, 0, -1, null);
    }

    /**
     * Removes every row but leaves ruleCounter unchanged, so later rows continue the tag sequence.
     */
    private void removeAllRules() {
        for (View v : rows.values()) {
            m_MainLayout.removeView(v);
        }

        rows.clear();
    }

    /**
     * Collects the editor state into a new SmartList and asks for confirmation before the listener
     * handles it. It returns false, with no dialog, when any rule value is blank. An empty name
     * becomes the default name string. The limit is 0 when empty, unparseable (the exception is
     * logged) or negative: "-5" and "abc" both give 0, while "25" gives 25.
     */
    private boolean saveSmartList() {
        Editable l_EditName = m_NameTextView.getEditableText();
        String l_RuleName = l_EditName.toString();

        if (l_RuleName.equals("")) {
            l_RuleName = this.getString(R.string.smart_default_name);
        }

        int l_Order = m_OrderSpinner.getSelectedItemPosition();
        boolean l_Asc = m_AscDescSpinner.getSelectedItemPosition() == 0;
        boolean l_Match = m_MatchSpinner.getSelectedItemPosition() == 0;

        int l_Limit = 0;

        try {
            Editable l_Editable = m_LimitEditText.getEditableText();
            String l_String = l_Editable.toString();
            if (!l_String.equals("")) {
                l_Limit = Integer.parseInt(l_String);
                if (l_Limit < 0) {
                    l_Limit = 0;
                }
            }
        } catch (NumberFormatException ex) {
            Logger.logException("SmartEditorActivity", ex);
        }

        // Rules are built in tag order, which is the order in which the rows were added.
        ArrayList<Integer> l_Ids = new ArrayList<>();
        l_Ids.addAll(rows.keySet());
        Collections.sort(l_Ids);
        ArrayList<SmartRule> l_Rules = new ArrayList<>();

        for (Integer l_Id : l_Ids) {
            View l_View = rows.get(l_Id);
            Spinner l_FieldSpinner = ButterKnife.findById(l_View, R.id.rule_field_selector);
            Spinner l_OperSpinner = ButterKnife.findById(l_View, R.id.rule_oper_selector);
            EditText l_Field = ButterKnife.findById(l_View, R.id.rule_value);
            Spinner l_TimeSpinner = ButterKnife.findById(l_View, R.id.smart_time_metric);

            Editable l_EditValue = l_Field.getEditableText();
            String l_ValueString = l_EditValue.toString();

            if (l_ValueString.trim().equals("")) {
                return false;
            }

            int l_SelectedField = l_FieldSpinner.getSelectedItemPosition();
            int l_SelectedOper = l_OperSpinner.getSelectedItemPosition();
            String l_StrippedValue = l_ValueString.trim();
            // -1 marks a rule whose row has no time-unit spinner.
            int l_TimeMetric = -1;
            if (l_TimeSpinner != null) {
                l_TimeMetric = l_TimeSpinner.getSelectedItemPosition();
            }

            SmartRule l_NewRule = new SmartRule(l_SelectedField, l_SelectedOper, l_StrippedValue, l_TimeMetric);
            l_Rules.add(l_NewRule);
        }

        ConfirmDialog dialog = new ConfirmDialog(this, new SaveConfirmListener(this, l_RuleName, new SmartList(l_RuleName, l_Order, l_Asc, l_Limit, l_Match, l_Rules)));
        dialog.setMessage(getString(R.string.smart_param_save));
        dialog.display();

        return true;
    }

    /**
     * Up navigation only closes the editor. Returning false reports that no activity was navigated
     * to.
     */
    @Override
    public boolean navigateUpTo(Intent p_Intent) {
        this.closeEditor();

        return false;
    }

    /**
     * Hides the keyboard through m_MainLayout's window before finishing.
     */
    final void closeEditor() {
        ActivityUtils.hideKeyboard(this, m_MainLayout);

        this.finish();
    }

    /**
     * Keys 0 to 13 must match positions in the smart_rule_field array used by the field spinner.
     * Fields 0 to 5 take text operators, and 10 and 11 take date operators with a date picker. The
     * rest take number operators, with field 7 using the time-unit layout.
     */
    private void initRowTypes() {
        rowTypes = new SparseArray<>();

        rowTypes.put(0, new RowType(R.array.smart_rule_text_oper, R.layout.smart_rule_mode_text));
        rowTypes.put(1, new RowType(R.array.smart_rule_text_oper, R.layout.smart_rule_mode_text));
        rowTypes.put(2, new RowType(R.array.smart_rule_text_oper, R.layout.smart_rule_mode_text));
        rowTypes.put(3, new RowType(R.array.smart_rule_text_oper, R.layout.smart_rule_mode_text));
        rowTypes.put(4, new RowType(R.array.smart_rule_text_oper, R.layout.smart_rule_mode_text));
        rowTypes.put(5, new RowType(R.array.smart_rule_text_oper, R.layout.smart_rule_mode_text));
        rowTypes.put(6, new RowType(R.array.smart_rule_number_oper, R.layout.smart_rule_mode_text));
        rowTypes.put(7, new RowType(R.array.smart_rule_number_oper, R.layout.smart_rule_mode_time));
        rowTypes.put(8, new RowType(R.array.smart_rule_number_oper, R.layout.smart_rule_mode_text));
        rowTypes.put(9, new RowType(R.array.smart_rule_number_oper, R.layout.smart_rule_mode_text));
        rowTypes.put(10, new RowType(R.array.smart_rule_date_oper, R.layout.smart_rule_mode_datepicker));
        rowTypes.put(11, new RowType(R.array.smart_rule_date_oper, R.layout.smart_rule_mode_datepicker));
        rowTypes.put(12, new RowType(R.array.smart_rule_number_oper, R.layout.smart_rule_mode_text));
        rowTypes.put(13, new RowType(R.array.smart_rule_number_oper, R.layout.smart_rule_mode_text));
    }

    /**
     * Order matters here. The content view must exist before ButterKnife.inject, and rowTypes and
     * smartList must be ready before loadSmartList builds rows.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ruleCounter = 0;

        this.setContentView(R.layout.activity_smarteditor);

        initRowTypes();

        Intent l_Intent = this.getIntent();

        if (l_Intent != null) {
            String l_List = l_Intent.getStringExtra("spl_filename");

            if (l_List != null) {
                smartList = new SmartList();
                smartList.load(new File(l_List));
            }
        }

        ButterKnife.inject(this);

        loadSmartList();

        // The result stays cancelled unless something later replaces it.
        this.setResult(RESULT_CANCELED);

        setToolbarColorFilterAuto(ViewInflater.resolveDrawable(this, R.attr.cancel));
        setToolbarTextAndAction(getString(R.string.title_save_smart));
    }

    /**
     * Runs after onCreate has already built rows from the list. Those rows are dropped and rebuilt
     * from the saved keys in saved order. A saved count of 0 keeps the rows from onCreate, and a
     * missing time key reads as 0.
     */
    @Override
    protected void onRestoreInstanceState(final Bundle p_SavedState) {
        super.onRestoreInstanceState(p_SavedState);

        int l_Count = p_SavedState.getInt("smart_rule_count", 0);

        if (l_Count > 0) {
            this.removeAllRules();

            for (int i = 0; i < l_Count; i++) {
                this.addRule(p_SavedState.getInt("smart_field" + i, 0),
                        p_SavedState.getInt("smart_oper" + i, 0),
                        p_SavedState.getInt("smart_time" + i, 0),
                        p_SavedState.getString("smart_value" + i));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_smarteditor, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.clearViews();
    }

    /**
     * Returns true only for the save item. A failed save shows a toast and leaves the editor open.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = false;
        if (item.getItemId() == R.id.menu_smart_save) {
            if (!this.saveSmartList()) {
                Toast.makeText(this, R.string.smart_invalid_entry, Toast.LENGTH_SHORT).show();
            }
            retVal = true;
        }

        return retVal;
    }

    /**
     * Stores rules by position in sorted tag order under indexed keys ("smart_value0",
     * "smart_field0" and so on), which onRestoreInstanceState reads back. The time unit is stored
     * only for rows that have a time spinner.
     */
    @Override
    protected void onSaveInstanceState(final Bundle p_SavedState) {
        super.onSaveInstanceState(p_SavedState);

        int l_Size = rows.size();
        ArrayList<Integer> l_Ids = new ArrayList<>();
        l_Ids.addAll(rows.keySet());
        Collections.sort(l_Ids);
        p_SavedState.putInt("smart_rule_count", l_Size);

        for (int i = 0; i < l_Size; i++) {
            View v = rows.get(l_Ids.get(i));
            Spinner l_FieldSpinner = ButterKnife.findById(v, R.id.rule_field_selector);
            Spinner l_OperSpinner = ButterKnife.findById(v, R.id.rule_oper_selector);
            EditText l_Field = ButterKnife.findById(v, R.id.rule_value);
            Spinner l_TimeSpinner = ButterKnife.findById(v, R.id.smart_time_metric);
            Editable l_EditValue = l_Field.getEditableText();
            String l_ValueString = l_EditValue.toString();

            p_SavedState.putString("smart_value" + i, l_ValueString);
            p_SavedState.putInt("smart_field" + i, l_FieldSpinner.getSelectedItemPosition());
            p_SavedState.putInt("smart_oper" + i, l_OperSpinner.getSelectedItemPosition());

            if (l_TimeSpinner != null) {
                p_SavedState.putInt("smart_time" + i, l_TimeSpinner.getSelectedItemPosition());
            }
        }
    }
}
