/*
 * An editor for one HybridIdDetail picked from a shared list, choosing among the DEV, BETA and
 * RELEASE environments. setData copies the chosen entry into the inputs. The `environment` field
 * holds the pending radio choice apart from the entry's curModule until a save. A save checks the
 * inputs, writes every field back into the entry, and stores the whole list as JSON; it then calls
 * onSettingsSaved or restarts the app. confirmBack uses hasUnsavedChanges to ask before leaving.
 * setData must run before any click, since every handler reads selectedDetail, hybridIds or
 * callback.
 */
package com.obdetro.react.devsupport.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.react.R;
import com.obdetro.react.devsupport.DevPrefs;
import com.obdetro.react.devsupport.HybridIdDetail;
import com.obdetro.react.devsupport.InitEnvironment;
import com.obdetro.react.utils.JsonConverter;
import com.obdetro.reswizard.core.ResWizard;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.utils.DeviceInfoUtil;

import java.util.List;

public class ReactJsBundleSettingView extends LinearLayout implements View.OnClickListener{

    private Context context;
    private EditText hybridIdInput;
    private RadioButton localServerRadio,betaRadio,releaseRadio;
    private EditText hostInput,portInput,betaBranchInput;
    private CheckBox debugInChromeCheck,debugModeCheck,debugFrameCheck;
    private Button saveButton,saveReloadButton;

    private ViewGroup devGroup,betaGroup,releaseGroup;

    /**
     * Pending environment choice; it reaches selectedDetail.curModule only through a successful
     * saveSettings.
     */
    private InitEnvironment environment;
    /**
     * The same object as one element of hybridIds, so edits to it are what get stored when the
     * list is serialized.
     */
    private HybridIdDetail selectedDetail;

    List<HybridIdDetail> hybridIds;
    private BundleCallback callback;

    public ReactJsBundleSettingView(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public ReactJsBundleSettingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    /**
     * Only the three radios, the Chrome checkbox and the two buttons get listeners. The debug-mode
     * and frame checkboxes are read only at save time. Radio checked states are set explicitly by
     * updateEnvironmentSelection.
     */
    private void initViews(){
        inflate(context, R.layout.pub_react_layout_dev_jsbunlde_load_setting,this);
        devGroup = findViewById(R.id.dev_jsbundle_ll_dev);
        betaGroup = findViewById(R.id.dev_jsbundle_ll_beta);
        releaseGroup = findViewById(R.id.dev_jsbundle_ll_release);
        hybridIdInput = findViewById(R.id.dev_jsbundle_et_hybridId);
        localServerRadio = findViewById(R.id.dev_jsbundle_rb_local_server);
        hostInput = findViewById(R.id.dev_jsbundle_et_host);
        portInput = findViewById(R.id.dev_jsbundle_et_port);
        debugInChromeCheck = findViewById(R.id.dev_jsbundle_cb_debug);
        debugModeCheck = findViewById(R.id.dev_jsbundle_cb_debug_mode);
        debugFrameCheck = findViewById(R.id.dev_jsbundle_cb_debug_frame);

        betaRadio = findViewById(R.id.dev_jsbundle_rb_beta);
        betaBranchInput = findViewById(R.id.dev_jsbundle_et_beta_branch);

        releaseRadio = findViewById(R.id.dev_jsbundle_rb_release);

        saveButton = findViewById(R.id.dev_jsbundle_detail_save);
        saveReloadButton = findViewById(R.id.dev_jsbundle_detail_save_reload);

        localServerRadio.setOnClickListener(this);
        betaRadio.setOnClickListener(this);
        releaseRadio.setOnClickListener(this);
        debugInChromeCheck.setOnClickListener(this);

        saveButton.setOnClickListener(this);
        saveReloadButton.setOnClickListener(this);

    }

    /**
     * selectedBundlePosition must be a valid index, because List.get throws otherwise. In
     * production builds the local-server group is hidden, but its fields are still filled.
     */
    public void setData(List<HybridIdDetail> hybridIds, int selectedBundlePosition, BundleCallback callback){
        this.hybridIds = hybridIds;
        this.callback = callback;
        this.selectedDetail = hybridIds.get(selectedBundlePosition);

        if(GlobalEnv.isProduct()){
            devGroup.setVisibility(GONE);
        }

        // Null or empty stored text is shown as an empty field, here and for host, port and branch
        // below.
        hybridIdInput.setText(selectedDetail.hybridId!=null&&!"".equals(selectedDetail.hybridId)?selectedDetail.hybridId:"");
        this.environment = selectedDetail.curModule;
        // curModule must be non-null here, because a switch on a null enum throws
        // NullPointerException.
        updateEnvironmentSelection();
        hostInput.setText(selectedDetail.host!=null&&!"".equals(selectedDetail.host)?selectedDetail.host:"");
        portInput.setText(selectedDetail.port!=null&&!"".equals(selectedDetail.port)?selectedDetail.port:"");
        debugInChromeCheck.setChecked(selectedDetail.debugInChrome);
        debugModeCheck.setChecked(selectedDetail.debugMode);
        debugFrameCheck.setChecked(selectedDetail.debugFrame);

        betaBranchInput.setText(selectedDetail.betaBranch!=null&&!"".equals(selectedDetail.betaBranch)?selectedDetail.betaBranch:"");

        // Shows the offline package version, looked up by the hybridId plus "_android". For
        // example, "home" looks up "home_android". With no package or an empty id, a text saying
        // the offline package is updating is shown instead.
        TextView tvQP = findViewById(R.id.dev_jsbundle_tv_qp);
        String projectName = selectedDetail.hybridId;
        if(!TextUtils.isEmpty(projectName)){
            com.obdetro.reswizard.core.model.Package pkg = ResWizard.getInstance().getPackage(projectName+"_android");
            if(pkg==null){
                tvQP.setText("正在更新离线包...");
            }else{
                tvQP.setText("version="+pkg.version);
            }
        }else{
            tvQP.setText("正在更新离线包...");
        }
    }

    /**
     * Returns true only after storing. Rules: hybridId must be non-empty; DEV also needs host and
     * port; BETA needs a branch; RELEASE needs neither. On failure a toast names the missing field
     * through the format string, and the entry is left untouched.
     */
    private boolean saveSettings() {
        String hybridId = hybridIdInput.getText().toString().trim();
        String host = hostInput.getText().toString().trim();
        String port = portInput.getText().toString().trim();
        String branch = betaBranchInput.getText().toString().trim();

        boolean result = false;

        if(hybridId!=null&&!"".equals(hybridId)){
            if (environment==InitEnvironment.DEV&&("".equals(host)||"".equals(port))){
                Toast.makeText(context, context.getString(R.string.pub_react_jsload_way_modify_check, "Host或者Port"), Toast.LENGTH_SHORT).show();
            }else if (environment == InitEnvironment.BETA&&"".equals(branch)){
                Toast.makeText(context, context.getString(R.string.pub_react_jsload_way_modify_check, "分支"), Toast.LENGTH_SHORT).show();
            }else{
                // All fields are copied whatever the environment, so a host typed under DEV is
                // kept even when BETA is saved.
                selectedDetail.hybridId = hybridId;
                selectedDetail.debugInChrome = debugInChromeCheck.isChecked();
                selectedDetail.debugMode = debugModeCheck.isChecked();
                selectedDetail.debugFrame = debugFrameCheck.isChecked();
                selectedDetail.host = host;
                selectedDetail.port = port;
                selectedDetail.betaBranch = branch;
                selectedDetail.curModule = environment;

                // This uses the synchronous put, where the add view uses putString. The reload
                // branch restarts the app as soon as this returns.
                DevPrefs.putStringSync(DevPrefs.KEY_JS_BUNDLE_LOAD_WAY_DATA,JsonConverter.toJson(hybridIds));
                result = true;
            }
        }else{
            Toast.makeText(context, context.getString(R.string.pub_react_jsload_way_modify_check, "hybridId"), Toast.LENGTH_SHORT).show();
        }

        return result;
    }

    @Override
    public void onClick(View v) {
        // A radio click only changes the pending choice and its highlight; nothing is stored until
        // save.
        if(v instanceof RadioButton){
            RadioButton radioButton= (RadioButton)v;
            if(radioButton==localServerRadio){
                environment = InitEnvironment.DEV;
            }else if(radioButton==betaRadio){
                environment = InitEnvironment.BETA;
            }else if(radioButton==releaseRadio){
                environment = InitEnvironment.RELEASE;
            }
            updateEnvironmentSelection();
        }else if(v.getId() == R.id.dev_jsbundle_detail_save){
            if(saveSettings()){
                callback.onSettingsSaved();
            }
        }else if(v.getId() == R.id.dev_jsbundle_detail_save_reload){
            if(saveSettings()){
                DeviceInfoUtil.reloadApp(context);
            }
        }else if(v.getId() == R.id.dev_jsbundle_cb_debug){
            if(debugInChromeCheck.isChecked()){
                // only one hybridId may be in DebugInChrome mode at a time
                for(HybridIdDetail detail : hybridIds){
                    if(selectedDetail==detail) continue;
                    if(detail.debugInChrome){
                        Toast.makeText(context, detail.hybridId+"已处于DebugInChrome模式", Toast.LENGTH_SHORT).show();
                        debugInChromeCheck.setChecked(false);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Leaves exactly one radio checked, gives its group the selected colour, and makes the other
     * two groups transparent.
     */
    private void updateEnvironmentSelection(){
        switch (environment){
            case DEV:
                localServerRadio.setChecked(true);
                betaRadio.setChecked(false);
                releaseRadio.setChecked(false);
                devGroup.setBackgroundColor(getResources().getColor(R.color.pub_react_js_bundle_selected_item));
                betaGroup.setBackgroundColor(getResources().getColor(R.color.pub_pat_titlebar_background_color_transparent));
                releaseGroup.setBackgroundColor(getResources().getColor(R.color.pub_pat_titlebar_background_color_transparent));
                break;
            case BETA:
                localServerRadio.setChecked(false);
                betaRadio.setChecked(true);
                releaseRadio.setChecked(false);
                devGroup.setBackgroundColor(getResources().getColor(R.color.pub_pat_titlebar_background_color_transparent));
                betaGroup.setBackgroundColor(getResources().getColor(R.color.pub_react_js_bundle_selected_item));
                releaseGroup.setBackgroundColor(getResources().getColor(R.color.pub_pat_titlebar_background_color_transparent));
                break;
            case RELEASE:
                localServerRadio.setChecked(false);
                betaRadio.setChecked(false);
                releaseRadio.setChecked(true);
                devGroup.setBackgroundColor(getResources().getColor(R.color.pub_pat_titlebar_background_color_transparent));
                betaGroup.setBackgroundColor(getResources().getColor(R.color.pub_pat_titlebar_background_color_transparent));
                releaseGroup.setBackgroundColor(getResources().getColor(R.color.pub_react_js_bundle_selected_item));
                break;
        }
    }

    /**
     * Text fields treat null and blank as equal and compare trimmed input. For example, input ""
     * against stored null, or " x" against "x", counts as unchanged. Any single differing field
     * returns true.
     */
    private boolean hasUnsavedChanges(){
        String hybridId = hybridIdInput.getText().toString().trim();
        String host = hostInput.getText().toString().trim();
        String port = portInput.getText().toString().trim();
        String branch = betaBranchInput.getText().toString().trim();

        if((isBlank(hybridId) ? !isBlank(selectedDetail.hybridId) : !hybridId.equals(selectedDetail.hybridId))
                || environment != selectedDetail.curModule
                || (isBlank(host) ? !isBlank(selectedDetail.host) : !host.equals(selectedDetail.host))
                || (isBlank(port) ? !isBlank(selectedDetail.port) : !port.equals(selectedDetail.port))
                || debugInChromeCheck.isChecked() != selectedDetail.debugInChrome
                || debugModeCheck.isChecked() != selectedDetail.debugMode
                || debugFrameCheck.isChecked() != selectedDetail.debugFrame
                || (isBlank(branch) ? !isBlank(selectedDetail.betaBranch) : !branch.equals(selectedDetail.betaBranch))){
            return true;
        }

        return false;
    }

    private boolean isBlank(String a){
        return a == null || "".equals(a.trim());
    }

    /**
     * Confirming leaves without writing: edits live only in the widgets until saveSettings.
     * onSettingsSaved is used here as the exit callback. Cancel keeps the view open.
     */
    public void confirmBack(){
        if(hasUnsavedChanges()){
            new AlertDialog.Builder(context).setMessage("当前信息未保存，确认返回？").setPositiveButton("确认", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    callback.onSettingsSaved();
                }
            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create().show();
        }else{
            callback.onSettingsSaved();
        }
    }

}
