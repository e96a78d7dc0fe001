/*
 * Shows the template editing layout and inflates the structure of the first template returned by
 * getTemplates into its container; it needs at least one template, since get(0) is used.
 */
package ru.evlatra.cellbox.android;

import android.os.Bundle;
import android.view.ViewGroup;

import ru.evlatra.cellbox.android.controls.ControlActivity;
import ru.evlatra.cellbox.android.storage.Template;

/**
 * Template controls.
 * 
 */
public class TemplateActivity extends ControlActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.template_edit);
        ViewGroup root = (ViewGroup) findViewById(R.id.layoutToInflateTemplate);
        Template template = getMe().getTemplates(this).get(0);
        template.inflateStructureToView(this, root);
    }
}
