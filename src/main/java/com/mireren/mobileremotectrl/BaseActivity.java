/*
 * Gives each screen a shared frame: a title bar with title text, a hidden back button and hidden
 * right-hand text, above a content area. onCreate inflates the frame and sets the title from the
 * subclass's setTitle before the subclass's own onCreate body runs. The subclass then calls
 * setContentView with its layout, which is placed inside the content area, and may afterwards call
 * showBack or setRight. Overriding isShowBar to return false hides the bar.
 */
package com.mireren.mobileremotectrl;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * 主布局文件
     */
    int mainLayoutId = R.layout.activity_with_actionbar;
    /**
     * 标题栏
     */
    View layout_bar;
    /**
     * 标题栏显示结果
     */
    TextView tv_title;
    /**
     * 中间内容部分
     */
    FrameLayout layout_content;
    /**
     * 后退键
     */
    ImageButton btn_back;
    /**
     * 视图
     */
    View mainView;

    /**
     * 右侧显示
     */
    TextView tv_right;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView must run before a subclass calls setContentView, showBack or setRight, since
        // each of those uses views it looks up.
        initView();
        tv_title.setText(setTitle());
    }

    @Override
    public void setContentView(int layoutResID) {
        // The frame's own id is never nested inside itself. Each call with another id adds one
        // more child, so calling twice stacks two layouts.
        if(mainLayoutId != layoutResID){
            View view = getLayoutInflater().inflate(layoutResID,null);
            layout_content.addView(view);
        }
        // mainView is a View, so this call goes to the platform's View overload, not back into
        // this method.
        setContentView(mainView);
    }

    /**
     * 获取视图
     */
    private void initView() {
        mainView = getLayoutInflater().inflate(mainLayoutId,null);
        /*布局*/
        layout_bar = mainView.findViewById(R.id.layout_bar);
        if(isShowBar()){
            layout_bar.setVisibility(View.VISIBLE);
        }else{
            layout_bar.setVisibility(View.GONE);
        }
        /*标题*/
        tv_title = mainView.findViewById(R.id.tv_title);
        /*内容*/
        layout_content = mainView.findViewById(R.id.layout_content);
        /*back*/
        btn_back = mainView.findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btn_back.setVisibility(View.GONE);

        tv_right = mainView.findViewById(R.id.tv_right);
        tv_right.setVisibility(View.GONE);//文本不显示
    }

    /**
     * 显示后退
     */
    public void showBack(){
        btn_back.setVisibility(View.VISIBLE);//显示后退按钮
    }

    /**
     * 设置标题显示
     * @return
     */
    public abstract String setTitle();

    /**
     * 显示右侧字样
     * @param title
     */
    public void setRight(String title, View.OnClickListener listener){
        tv_right.setVisibility(View.VISIBLE);
        tv_right.setText(title);
        tv_right.setOnClickListener(listener);
    }

    /**
     * 当前是否显示标题栏
     * @return
     */
    public boolean isShowBar(){
        return true;
    }
}
