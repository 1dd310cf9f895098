/*
 * Full-screen dialog in which the user picks students to tag on a shared DraftItem, using a
 * TagStudentFragment for the chosen class. The host calls update with the class and draft,
 * possibly before the views exist. updateTitle and updateFragment apply them once mTitleLabel is
 * inflated in onCreateView and mTagStudentFragment is found in onStart. Done copies the tagged
 * students into the draft and hands it to the listener. The footer lets teachers and students
 * switch class, and dismissing notifies the listener.
 */
package seesaw.shadowpuppet.co.seesaw.activity.openIn;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.composeItems.TagStudentFragment;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.itemUpload.DraftItem;

public class OpenInTagStudentDialog extends DialogFragment {
	/**
	 * May be null. Done and dismiss notify only when it is set, and the host clears it before
	 * dismissing after done.
	 */
	private OpenInTagStudentDialogListener mListener;
	private DraftItem mDraftItem;
	private MCClass mClassObject;

	private TextView mTitleLabel;

	private TagStudentFragment mTagStudentFragment;

	public void setListener(OpenInTagStudentDialogListener listener) {
		mListener = listener;
	}

	public interface OpenInTagStudentDialogListener {
		void onOpenInTagStudentDialogDidDismiss();
		void onOpenInTagStudentDialogDidTapDone(OpenInTagStudentDialog dialog, DraftItem draftItem);
	}

	public OpenInTagStudentDialog() {

	}

	/**
	 * Teachers choose from their taught classes and students from their attended classes. Any
	 * other session returns without showing a chooser; the footer is hidden for classroom sessions
	 * anyway.
	 */
	private void didTapFooterButton() {
		List<MCClass> mcClassList = null;
		if (Session.getInstance().isTeacherSession()) {
			mcClassList = Session.getInstance().getPerson().getSortedTeachClassList();
		} else if (Session.getInstance().isStudentSession()) {
			mcClassList = Session.getInstance().getPerson().getSortedAttendClassList();
		} else {
			return;
		}

		// Lists.transform gives a lazy view, so each class name is read when toArray builds the
		// dialog items.
		List<String> stringList = Lists.transform(mcClassList, new Function<MCClass, String>() {
			@Override
			public String apply(MCClass input) {
				return input.name;
			}
		});

		final List<MCClass> classList = mcClassList;

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Choose your class");
		builder.setItems(stringList.toArray(new CharSequence[stringList.size()]), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which indexes the same ordering as stringList, so it maps back to the tapped
				// class. update then refreshes the title and the tag fragment for that class.
				MCClass classObject = classList.get(which);
				mDraftItem.setClassId(classObject.classId);
				update(classObject, mDraftItem);
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.setCanceledOnTouchOutside(true);
		alertDialog.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// Must be requested before content is added. It removes the title bar so only the inflated
		// layout shows.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(dialog.getWindow().getAttributes());
		// Dims the content behind the dialog to 70 percent.
		lp.dimAmount = 0.7f;
		dialog.getWindow().setAttributes(lp);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_open_in_tag_student, container, false);

		mTitleLabel = (TextView) view.findViewById(R.id.title_label);

		// done button
		view.findViewById(R.id.header_done_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Takes a copy of the tagged students at the moment Done is tapped.
				mDraftItem.taggedStudents = Lists.newArrayList(mTagStudentFragment.getTaggedStudents());
				if (mListener != null) {
					mListener.onOpenInTagStudentDialogDidTapDone(OpenInTagStudentDialog.this, mDraftItem);
				}
			}
		});
		// footer button
		view.findViewById(R.id.footer_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				didTapFooterButton();
			}
		});

		// Classroom sessions cannot switch class, so the footer with the class chooser is hidden.
		if (Session.getInstance().isClassroomSession()) {
			// hide footer layout
			View footLayout = view.findViewById(R.id.footer_layout);
			footLayout.setVisibility(View.GONE);
		}

		updateTitle();
		return view;
	}

	@Override
	public void onDismiss(final DialogInterface dialog) {
		super.onDismiss(dialog);
		if (mListener != null) {
			mListener.onOpenInTagStudentDialogDidDismiss();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		Dialog dialog = getDialog();

		// Set dialog's width and height to fill parent
		if (dialog != null) {
			// Set in onStart because the dialog's window is available by then; it makes the dialog
			// fill the screen.
			dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		}

		// Looked up here rather than in onCreateView; updateFragment then applies any class passed
		// to update earlier.
		mTagStudentFragment = (TagStudentFragment)getFragmentManager().findFragmentById(R.id.tag_student_fragment);
		updateFragment();
	}

	/**
	 * Safe to call before the views exist: the fields are stored, and each helper applies them
	 * only once its view or fragment is present.
	 */
	public void update(MCClass classObject, DraftItem draftItem) {
		mDraftItem = draftItem;
		mClassObject = classObject;
		updateTitle();
		updateFragment();
	}

	private void updateFragment() {
		if (mTagStudentFragment != null && mClassObject != null) {
			mTagStudentFragment.setClass(mClassObject);
		}
	}

	private void updateTitle() {
		if (mTitleLabel !=null && mClassObject != null) {
			mTitleLabel.setText("Share to " + mClassObject.name);
		}
	}
}
