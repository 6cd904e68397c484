/*
 * A small form for adding a new hybridId to a shared list of HybridIdDetail entries. setData must
 * supply the list and callback before confirm is tapped. On confirm the trimmed input is rejected
 * with a toast if it matches an existing entry or is blank; otherwise a new entry is appended, the
 * whole list is stored as JSON, and the callback is told.
 */
package com.obdetro.react.devsupport.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.facebook.react.R;
import com.obdetro.react.devsupport.DevPrefs;
import com.obdetro.react.devsupport.HybridIdDetail;
import com.obdetro.react.utils.JsonConverter;

import java.util.List;

public class ReactJsBundleAddView extends LinearLayout implements View.OnClickListener{

    private Context context;
    private EditText hybridIdInput;
    private Button confirmButton;

    /**
     * Caller's list, changed in place, so the caller sees the new entry without reloading.
     */
    List<HybridIdDetail> hybridIds;
    BundleCallback callback;

    public ReactJsBundleAddView(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public ReactJsBundleAddView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    private void initViews(){
        inflate(context, R.layout.pub_react_layout_dev_jsbunlde_add,this);
        hybridIdInput = findViewById(R.id.dev_jsbundle_et_add);
        confirmButton = findViewById(R.id.dev_jsbundle_way_add_confirm);
        confirmButton.setOnClickListener(this);
    }

    public void setData(List<HybridIdDetail> hybridIds, BundleCallback callback){
        this.hybridIds = hybridIds;
        this.callback = callback;
    }

    private void addHybridId(){
        String hybridId = hybridIdInput.getText().toString().trim();
        // Matching is exact on the trimmed text, so "abc " matches an existing "abc", but "ABC"
        // does not.
        if(hybridIds!=null&&hybridIds.size()>0){
            for(HybridIdDetail detail : hybridIds){
                if(detail.hybridId.equals(hybridId)){
                    Toast.makeText(context, "此hybridId已被添加", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }
        if(!"".equals(hybridId)){
            hybridIds.add(new HybridIdDetail(hybridId));
            // The full list is stored, replacing the previous value under this key.
            DevPrefs.putString(DevPrefs.KEY_JS_BUNDLE_LOAD_WAY_DATA,JsonConverter.toJson(hybridIds));
            Toast.makeText(context, "添加成功", Toast.LENGTH_SHORT).show();
            callback.onHybridIdAdded();
        }else{
            Toast.makeText(context, "hybridId不能为空", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.dev_jsbundle_way_add_confirm){
            addHybridId();
        }
    }
}
