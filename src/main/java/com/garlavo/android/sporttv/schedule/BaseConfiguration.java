/*
 * Fills the public fields of configuration holder objects from app resources by reflection. Each
 * nested class's constructor calls fill with a resource type. fill loads the generated R class for
 * that type, and for every public field whose name matches a resource constant, hands the id to
 * setField. setField converts the id to an animation, the raw id, an integer, a color or a pixel
 * size, and writes it into the field. Fields without a matching resource keep their default, and
 * lookup or conversion errors are ignored.
 */
package com.garlavo.android.sporttv.schedule;

import android.content.Context;
import android.content.res.Resources;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import java.lang.reflect.Field;

public abstract class BaseConfiguration {

	protected BaseConfiguration(Context context) {
		super();
	}
	
	private static void fill(FieldSetter fs, Context context, String type) {
		// For example, package "com.example" and type "dimen" give "com.example.R$dimen".
		String clazz = context.getPackageName() + ".R$" + type;
		Class<?> resClass = null;
		try {
			resClass = Class.forName(clazz);
		} catch (ClassNotFoundException e) {
			return;
		}
		if (resClass == null) {
			return;
		}
		// getFields returns the public fields of the runtime subclass, including inherited ones,
		// so fields declared in subclasses get filled.
		Field[] fields = fs.getClass().getFields();
		if (fields == null) {
			return;
		}
		for (Field field : fields) {
			int value = getResourceValue(resClass, field.getName());
			if (value == RES_NONE) {
				continue;
			}
			try {
				fs.setField(field, context, value);
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			} catch (Resources.NotFoundException e) {
			}
		}
	}
	
	private static int getResourceValue(Class<?> resClass, String name)
	{
		// Any lookup or read failure leaves RES_NONE, which tells fill to skip the field.
		int res = RES_NONE;
		try {
			res = resClass.getField(name).getInt(null);
		} catch (SecurityException e) {
			// nothing to do
		} catch (IllegalArgumentException e) {
			// nothing to do
		} catch (IllegalAccessException e) {
			// nothing to do
		} catch (NoSuchFieldException e) {
			// nothing to do
		}
		return res;
	}

	private interface FieldSetter {

		void setField(Field field, Context context, int value) throws IllegalArgumentException, IllegalAccessException, Resources.NotFoundException;

	}

	public final static int RES_NONE = -1;

	public static class BaseConfiguration_Anim implements FieldSetter {

		protected BaseConfiguration_Anim(Context context) {
			super();

			// This runs inside the superclass constructor, before subclass field initializers.
			// Subclass fields must therefore have no initializers, or those would overwrite the
			// loaded values.
			BaseConfiguration.fill(this, context, "anim");
		}

		public void setField(Field field, Context context, int value) throws IllegalArgumentException, IllegalAccessException {
			// The field keeps its previous value when no animation is returned.
			Animation anim = AnimationUtils.loadAnimation(context, value);
			if (anim != null) {
				field.set(this, anim);
			}
		}

	}

	public static class BaseConfiguration_Id implements FieldSetter {

		protected BaseConfiguration_Id(Context context) {
			super();

			BaseConfiguration.fill(this, context, "id");
		}

		public void setField(Field field, Context context, int value) throws IllegalArgumentException, IllegalAccessException {
			// Stores the resource id itself, with no lookup.
			field.set(this, value);
		}

	}

	public static class BaseConfiguration_Integer implements FieldSetter {

		protected BaseConfiguration_Integer(Context context) {
			super();

			BaseConfiguration.fill(this, context, "integer");
		}

		public void setField(Field field, Context context, int value) throws IllegalArgumentException, IllegalAccessException {
			int integer = context.getResources().getInteger(value);
			field.set(this, integer);
		}

	}

	public static class BaseConfiguration_Color implements FieldSetter {

		protected BaseConfiguration_Color(Context context) {
			super();

			BaseConfiguration.fill(this, context, "color");
		}

		public void setField(Field field, Context context, int value) throws IllegalArgumentException, IllegalAccessException {
			// The resolved ARGB value is stored, not the resource id.
			int color = context.getResources().getColor(value);
			field.set(this, color);
		}

	}

	public static class BaseConfiguration_Dimen implements FieldSetter {

		protected BaseConfiguration_Dimen(Context context) {
			super();

			BaseConfiguration.fill(this, context, "dimen");
		}

		public void setField(Field field, Context context, int value) throws IllegalArgumentException, IllegalAccessException {
			// Converts the dimension to whole pixels for the current display density.
			int dimen = context.getResources().getDimensionPixelSize(value);
			field.set(this, dimen);
		}

	}

}
