/*
 * Describes a record template: a key, a display name, an icon and an ordered list of Field
 * definitions. It renders these as views or as an XML document and stores them as an index record
 * of template type. The Parcel data is the IndexElement part, then key, name, field count and each
 * field, read back in that order by the Parcel constructor. New templates start with id -1;
 * getTemplates() hands parsing to ParseUtils, and getTemplateByKey() finds one in a list.
 */
package ru.evlatra.cellbox.android.storage;

import android.app.Activity;
import android.content.Context;
import android.os.Parcel;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import ru.evlatra.cellbox.android.Constants;
import ru.evlatra.cellbox.android.R;
import ru.evlatra.cellbox.android.controls.ControlActivity;
import ru.evlatra.cellbox.android.controls.SimpleTextView;

public class Template extends IndexElement
{
  private static final String TAG = Template.class.getName();
  ArrayList<Field> fields;
  private String key;
  private String name;

  public Template(String key, String name)
  {
    this.key = key;
    // A missing name falls back to the key, so getName() returns the key in that case.
    if (name == null)
    {
      this.name = key;
    }
    else
    {
      this.name = name;
    }
    this.fields = new ArrayList<Field>();
    this.id = -1;
    indexIcon = new IndexIcon(R.drawable.icon);
  }

  public Template(String key, String name, String image)
  {
    this.key = key;
    if (name == null)
    {
      this.name = key;
    }
    else
    {
      this.name = name;
    }
    this.fields = new ArrayList<Field>();
    this.id = -1;
    indexIcon = new IndexIcon(image);
  }

  @Override
  public void writeToParcel(Parcel dest, int flags)
  {
    super.writeToParcel(dest, flags);

    dest.writeString(key);
    dest.writeString(name);
    dest.writeInt(fields.size());
    for (Field field : fields)
    {
      field.writeToParcel(dest, flags);
    }
  }

  @Override
  public int describeContents()
  {
    return Constants.TEMPLATE;
  }

  protected Template(Parcel in)
  {
    super(in);

    key = in.readString();
    name = in.readString();
    int size = in.readInt();
    fields = new ArrayList<Field>(size);
    for (int i = 0; i < size; i++)
    {
      fields.add(Field.CREATOR.createFromParcel(in));
    }
  }

  /**
   * Copies the given fields into this template's own list, so later changes to the caller's list
   * do not reach it.
   */
  public void setFields(ArrayList<Field> fields)
  {
    this.fields.clear();
    for (Field field : fields)
    {
      this.fields.add(field);
    }
  }

  public static ArrayList<Template> getTemplates(Activity context, XmlPullParser xpp) throws IOException,
      XmlPullParserException
  {
    return ParseUtils.parseTemplates(context, xpp);
  }

  /**
   * Linear scan with exact key comparison; with repeated keys the first match wins, and a null key
   * or no match gives null.
   */
  public static Template getTemplateByKey(ArrayList<Template> templates, String key)
  {
    if (key != null)
    {
      for (Template template : templates)
      {
        if (template.getKey().compareTo(key) == 0)
        {
          return template;
        }
      }
    }
    return null;
  }

  public void addField(Field field)
  {
    fields.add(field);
  }

  public String getKey()
  {
    return this.key;
  }

  @Override
  public Field getNameField()
  {
    Field nameField = null;
    for (Field field : fields)
    {
      // The name field is the first field whose key matches NAME ignoring case; the result is null
      // when none does.
      if (field.getKey().equalsIgnoreCase(NAME))
      {
        nameField = field;
        break;
      }
    }
    return nameField;
  }

  @Override
  public String getName()
  {
    return name;
  }

  public ArrayList<Field> getFields()
  {
    return fields;
  }

  @Override
  public String toString()
  {
    StringBuilder stringBuilder = new StringBuilder();
    stringBuilder.append("Template: key=").append(key).append(", name=").append(name).append("\n");

    for (Field field : fields)
    {
      stringBuilder.append(field.toString()).append('\n');
    }

    return stringBuilder.toString();
  }

  /**
   * Writes a complete document: the XML header, the template element with escaped key and name
   * attributes, the icon, each field's structure, then the closing tag.
   */
  @Override
  public Writer inflateToXML(Writer writer) throws IOException
  {
    writer.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
    writer.append("<template");
    writer.append(" key=\"").append(ParseUtils.escapeAttribute(getKey())).append('"');
    writer.append(" name=\"").append(ParseUtils.escapeAttribute(getName())).append('"').append(">").append('\n');
    indexIcon.inflateToXML(writer);
    for (Field field : fields)
    {
      field.inflateStructureToXML(writer);
    }
    writer.append("</template>\n");
    return writer;
  }

  @Override
  public ViewGroup inflateToView(ControlActivity activity, ViewGroup parent, boolean edit)
  {
    for (Field field : fields)
    {
      field.setEdit(edit);
      // In edit mode every field is shown so it can be filled in; in view mode empty fields are
      // skipped.
      if (edit)
      {
        field.inflateToView(activity, parent);
      }
      else
      {
        if (!field.isEmpty())
        {
          field.inflateToView(activity, parent);
        }
      }
    }
    return parent;
  }

  @Override
  public ViewGroup inflateNameToView(Context context)
  {
    ViewGroup viewGroup = new LinearLayout(context);

    SimpleTextView nameView = new SimpleTextView(context);
    if (indexIcon != null)
    {
      ImageView iconView = new ImageView(context);
      iconView.setAdjustViewBounds(true);
      iconView.setImageBitmap(indexIcon.getBitmap());
      iconView.setMaxHeight(nameView.getLineHeight() * 2);
      iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
      viewGroup.addView(iconView);
    }

    nameView.setGravity(Gravity.LEFT | Gravity.BOTTOM);
    nameView.setText(name);
    viewGroup.addView(nameView);

    return viewGroup;
  }

  @Override
  public void deflateFromView(ControlActivity activity)
  {
    for (Field field : fields)
    {
      field.deflateFromView(activity);
    }
  }

  @Override
  public boolean isDirty()
  {
    boolean result = false;
    for (Field field : fields)
    {
      // Dirty as soon as any one field is dirty; a template with no fields is never dirty.
      if (field.isDirty())
      {
        result = true;
        break;
      }
    }
    return result;
  }

  @Override
  public RecordIndex save(Storage storage, long parentFolderId)
  {
    // RecordIndex.save() decides between insert and update and encrypts the bytes from getBuffer()
    // with the current user's encipher.
    RecordIndex recordIndex = new RecordIndex(storage, this.id, RecordIndex.RECORD_TYPE_TEMPLATE, parentFolderId,
        getBuffer());
    recordIndex.save();

    // The icon's raw data is saved separately, after the index row.
    indexIcon.saveRaws(storage);

    return recordIndex;
  }

  @Override
  public long getType()
  {
    return RecordIndex.RECORD_TYPE_TEMPLATE;
  }

  /**
   * Copies id, key, name and icon from the other template but keeps this template's fields;
   * returns this so calls can be chained.
   */
  public Template updateFrom(Template template)
  {
    this.id = template.getId();
    this.key = template.getKey();
    this.name = template.getName();
    indexIcon.updateFrom(template.getIndexIcon());

    return this;
  }

  @Override
  public void open(ControlActivity activity, ViewGroup parent)
  {
    inflateStructureToView(activity, parent);
    for (Field field : fields)
    {
      field.setEdit(false);
      field.enableEditing();
    }
  }

  @Override
  public void rename(ControlActivity activity, ViewGroup parent)
  {
    // Shows only the name field, in edit mode; this needs a field whose key matches NAME, since
    // getNameField() returns null otherwise.
    getNameField().setEdit(true);
    getNameField().inflateToView(activity, parent);
  }
}
