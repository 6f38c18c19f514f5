/*
 * Shows the inspection held by the application object and drives every action on it: loading, the
 * menu, checking answers, submitting, approving, returning, re-inspecting and deleting. onAttach
 * starts a background HandlerThread whose ServiceHandler does local-database work. init sends it
 * message 1, which reconciles the in-memory inspection with the stored copy and posts myRunnable
 * back to the main thread. That runnable either draws the inspection or fetches it through
 * Retrofit, and viewUpdate then sets inspectionLoadComplete, which most dialogs check first.
 * currentInspection is mirrored into the application object so later screens and
 * SubmitInspectionService see the same instance. pd is one progress dialog shared by the deletion
 * and network paths.
 */
package net.brilazo.yottaservices.inspection.fragments;

import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.Session;
import net.brilazo.yottaservices.YottaApplication;
import net.brilazo.yottaservices.activities.BaseActivity;
import net.brilazo.yottaservices.activities.SendEmailActivity;
import net.brilazo.yottaservices.api.APIUtils;
import net.brilazo.yottaservices.controller.InspectionController;
import net.brilazo.yottaservices.controller.ProfileController;
import net.brilazo.yottaservices.enums.InspectionState;
import net.brilazo.yottaservices.enums.QuestionTypes;
import net.brilazo.yottaservices.enums.YottaServicesAvailable;
import net.brilazo.yottaservices.events.SaveInspectionEvent;
import net.brilazo.yottaservices.events.UpdateInspectionsEvent;
import net.brilazo.yottaservices.fragments.BaseFragment;
import net.brilazo.yottaservices.inspection.activities.InspectionDetailsActivity;
import net.brilazo.yottaservices.inspection.activities.NewInspectionActivity;
import net.brilazo.yottaservices.inspection.model.Inspection;
import net.brilazo.yottaservices.inspection.model.InspectionActivity;
import net.brilazo.yottaservices.inspection.model.InspectionModel;
import net.brilazo.yottaservices.inspection.model.InspectionMultiTextBox;
import net.brilazo.yottaservices.inspection.model.PossibleAnswer;
import net.brilazo.yottaservices.inspection.views.InspectionView;
import net.brilazo.yottaservices.model.Question;
import net.brilazo.yottaservices.model.QuestionCategory;
import net.brilazo.yottaservices.model.Site;
import net.brilazo.yottaservices.model.UserProfile;
import net.brilazo.yottaservices.model.Video;
import net.brilazo.yottaservices.services.SubmitInspectionService;
import net.brilazo.yottaservices.utils.NetworkConnection;
import net.brilazo.yottaservices.utils.Utils;
import net.brilazo.yottaservices.utils.YLog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Listens for InspectionView edit requests, for the status and notes chosen in
 * InspectionNotesFragment, and for the site picked in UpdateSiteFragment.
 */
public class InspectionFragment extends BaseFragment implements InspectionView.EditInspectionListener, InspectionNotesFragment.InspectionActivityChangeListener,
		UpdateSiteFragment.SiteUpdateListener {
	private static final String TAG = "InspectionFragment";

	private InspectionView inspectionView;
	private ProgressBar progress;
	private Inspection currentInspection;
	private InspectionController controller;
	private InspectionView.EditInspectionListener editInspectionListener;
	/**
	 * A single progress dialog reused across paths; each path cancels it before assigning a new
	 * one, and deleteInspection or the callbacks cancel the last one shown.
	 */
	private ProgressDialog pd = null;

	/**
	 * The code passed to SubmitInspectionService: 11001 from the submit menu item, 11002 from
	 * updateInspection and 11003 from an approval; proceedForSubmission branches on it.
	 */
	private int inspectionSubmissionType = 0;
	private UserProfile profile;
	/**
	 * Becomes true only in viewUpdate, after the view has drawn; approve, return, re-inspect and
	 * site-change dialogs refuse to open before then.
	 */
	private boolean inspectionLoadComplete = false;
	/**
	 * Compared with YottaServicesAvailable indexes to choose between profile.inspectionRights and
	 * profile.pInsRights.
	 */
	private int serviceInUse;
	private ServiceHandler mServiceHandler;
	private Handler mainHandler;
	private HandlerThread thread;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Registration is undone in onDetach; it is needed for onMessageEvent to receive
		// SaveInspectionEvent.
		EventBus.getDefault().register(this);
		// Assigned only when the host activity implements the interface; onEditInspection forwards
		// to it.
		if (context instanceof InspectionView.EditInspectionListener) {
			editInspectionListener = (InspectionView.EditInspectionListener) context;
		}
		// A new background thread is created on each attach and quit in onDetach; ServiceHandler
		// runs on its looper so database reads and deletes stay off the UI thread.
		thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		Looper serviceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(serviceLooper);
		// Used by the background handler to hand results (myRunnable, deleteInspection) back to
		// the UI thread.
		mainHandler = new Handler(requireActivity().getMainLooper());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_inspection, container, false);
		setHasOptionsMenu(true);
		// The inspection is taken from the application object, not from fragment arguments; if
		// none is set the screen closes right away, but the inflated view is still returned.
		currentInspection = getYottaApplication().getCurrentInspection();
		if (currentInspection == null) {
			shortToast(R.string.unknown_error);
			requireActivity().finish();
		} else {
			((AppCompatActivity) requireActivity()).getSupportActionBar().setTitle(currentInspection.inspectionName);
			// The profile is read once here and supplies the labels and rights used by the menu
			// and by the permission checks below.
			profile = new ProfileController(requireActivity()).getProfile();
			serviceInUse = Utils.getServiceInUse(requireActivity());
			init(v, savedInstanceState);
		}
		return v;
	}

	@Override
	public void onResume() {
		if (inspectionView != null) {
			inspectionView.onResume();
		}
		super.onResume();
	}

	@Override
	public void onLowMemory() {
		if (inspectionView != null) {
			inspectionView.onLowMemory();
		}
		super.onLowMemory();
	}

	private void init(View v, Bundle savedInstanceState) {
		inspectionView = (InspectionView) v.findViewById(R.id.inspection);
		inspectionView.setNestedScrollingEnabled(true);
		progress = (ProgressBar) v.findViewById(R.id.progress);
		controller = new InspectionController(requireActivity());
		inspectionView.setEditInspectionListener(this);
		// Message 1 starts the load on the background thread; mServiceHandler must already exist,
		// so this depends on onAttach having run first.
		Message msg = mServiceHandler.obtainMessage();
		msg.what = 1;
		mServiceHandler.sendMessage(msg);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.inspection_menu, menu);
		// Menu titles are replaced with labels from the profile's literals rather than left as the
		// resource strings.
		menu.findItem(R.id.action_submit_inspection).setTitle(profile.literals.lbl_submit_inspection);
		menu.findItem(R.id.action_update_inspection).setTitle(profile.literals.lbl_update_inspection);
		menu.findItem(R.id.delete_inspection).setTitle(profile.literals.lbl_delete_inspection);
		menu.findItem(R.id.reload_inspection).setTitle(profile.literals.lbl_reload_inspection);
		menu.findItem(R.id.action_start_reinspection).setTitle(profile.literals.lbl_start_reinspection);
		menu.findItem(R.id.action_approve_inspection).setTitle(profile.literals.lbl_approve_inspection);
		menu.findItem(R.id.action_re_inspection).setTitle(profile.literals.lbl_re_inspect);
		menu.findItem(R.id.action_return_inspection).setTitle(profile.literals.lbl_return_inspection);
		menu.findItem(R.id.action_inspection_details).setTitle(profile.literals.lbl_inspection_details);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Items are only ever made visible here, never hidden, so everything not switched on keeps
		// the visibility set in the menu resource. Which items appear depends on the flag plus the
		// user's rights: for example flag 5, createdBy equal to the profile's userId and a submit
		// right of 1 show edit, submit, update, delete and reload.
		if (currentInspection.flag == 0) {
			menu.findItem(R.id.action_edit_inspection).setVisible(true);
			menu.findItem(R.id.action_submit_inspection).setVisible(true);
			menu.findItem(R.id.action_update_inspection).setVisible(true);
			menu.findItem(R.id.delete_inspection).setVisible(true);
		} else if (currentInspection.flag == 2) {
			// Approve, re-inspect and return need the pending right and a non-null nextStep;
			// without a nextStep they stay hidden even for an approver.
			if (isUserApprover() && currentInspection.nextStep != null) {
				menu.findItem(R.id.action_approve_inspection).setVisible(true);
				menu.findItem(R.id.action_re_inspection).setVisible(true);
				menu.findItem(R.id.action_return_inspection).setVisible(true);
			}
			if (canUserSendEmails()) {
				menu.findItem(R.id.action_inspection_email).setVisible(true);
				menu.findItem(R.id.action_inspection_email_failed).setVisible(true);
			}
			if (canUserChangeSite()) {
				menu.findItem(R.id.action_update_site).setVisible(true);
			}
			menu.findItem(R.id.action_inspection_details).setVisible(true);
		} else if (currentInspection.flag == 3) {
			if (isUserReInspector()) {
				menu.findItem(R.id.action_start_reinspection).setVisible(true);
			}
			if (canUserSendEmails()) {
				menu.findItem(R.id.action_inspection_email).setVisible(true);
				menu.findItem(R.id.action_inspection_email_failed).setVisible(true);
			}
			menu.findItem(R.id.action_inspection_details).setVisible(true);
		} else if (currentInspection.flag == 5) {
			// The profile is reloaded for this branch only, so the ownership check uses fresh
			// data.
			profile = new ProfileController(requireActivity()).getProfile();
			if (profile != null) {
				if (isUserSubmitter() && currentInspection.createdBy == profile.userId) {
					menu.findItem(R.id.action_edit_inspection).setVisible(true);
					menu.findItem(R.id.action_submit_inspection).setVisible(true);
					menu.findItem(R.id.action_update_inspection).setVisible(true);
					menu.findItem(R.id.delete_inspection).setVisible(true);
					menu.findItem(R.id.reload_inspection).setVisible(true);
				}
			}
			if (canUserSendEmails()) {
				menu.findItem(R.id.action_inspection_email).setVisible(true);
				menu.findItem(R.id.action_inspection_email_failed).setVisible(true);
			}
			menu.findItem(R.id.action_inspection_details).setVisible(true);
		} else if (currentInspection.flag == 4) {
			if (canUserSendEmails()) {
				menu.findItem(R.id.action_inspection_email).setVisible(true);
				menu.findItem(R.id.action_inspection_email_failed).setVisible(true);
			}
			menu.findItem(R.id.action_inspection_details).setVisible(true);
		} else if (currentInspection.flag == 1) {
			if (canUserSendEmails()) {
				menu.findItem(R.id.action_inspection_email).setVisible(true);
				menu.findItem(R.id.action_inspection_email_failed).setVisible(true);
			}
			menu.findItem(R.id.action_inspection_details).setVisible(true);
		}
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Each case only starts a flow; most of them check inspectionLoadComplete or the
			// loaded model id before doing anything.
			case R.id.action_edit_inspection:
				onEditInspection();
				break;
			case R.id.action_update_inspection:
				inspectionView.clearFocus();
				showUpdateInspectionDialog();
				break;
			case R.id.action_re_inspection:
				submitReInspection();
				break;
			case R.id.action_return_inspection:
				returnInspection();
				break;
			case R.id.action_approve_inspection:
				approveInspection();
				break;
			case R.id.action_submit_inspection:
				// 11001 marks a normal submission; the same method is reached with 11003 from
				// approveInspectionToServer.
				submitInspection(11001);
				break;
			case R.id.delete_inspection:
				// A positive id with flag 5 means a server-side inspection, so it goes through the
				// server delete; anything else is treated as a local draft and only deleted from
				// the device.
				if (currentInspection.inspectionId > 0 && currentInspection.flag == 5) {
					showDeleteInprogressDialog();
				} else {
					inspectionView.clearFocus();
					showDeleteDraftDialog();
				}
				break;
			case R.id.action_update_site:
				showUpdateSiteDialog();
				break;
			case R.id.reload_inspection:
				showReloadDialog();
				break;
			case R.id.action_start_reinspection:
				onStartReInspection();
				break;
			case R.id.action_inspection_email:
				sendInspectionViaEmail();
				break;
			case R.id.action_inspection_email_failed:
				sendFaildQuestionsEmail();
				break;
			case R.id.action_inspection_details:
				showInspectionDetails();
				break;
			default:
				break;
		}
		// The item is always passed on to super, so its return value is the result whichever case
		// ran.
		return super.onOptionsItemSelected(item);
	}

	private void showUpdateSiteDialog() {
		// Without a finished load the site dialog is refused; onSiteChanged writes the chosen site
		// back into currentInspection.
		if (inspectionLoadComplete) {
			inspectionView.clearFocus();
			UpdateSiteFragment updateSiteFragment = UpdateSiteFragment.newInstance();
			updateSiteFragment.setSiteChangedListener(InspectionFragment.this);
			// The platform FragmentManager is used because these dialogs are android.app
			// DialogFragments; the tag is the same one the approve dialog uses.
			updateSiteFragment.show(requireActivity().getFragmentManager(), "ApproveDialogFragment");
		} else {
			shortToast(profile.literals.lbl_inspection_loading);
		}
	}

	private void sendInspectionViaEmail() {
		// A non-null accountInspectionModelId is taken as the sign that the inspection data is
		// loaded. When offline, the no-connection toast wins; when online but not loaded, the
		// loading toast is shown.
		if (currentInspection.accountInspectionModelId != null && NetworkConnection.isConnectedToNetwork(requireActivity())) {
			Intent emailIntent = new Intent(requireActivity(), SendEmailActivity.class);
			// Extra value 1 here and 2 in sendFaildQuestionsEmail tell SendEmailActivity which
			// email to build.
			emailIntent.putExtra("SEND_EMAIL", 1);
			startActivity(emailIntent);
		} else if (!NetworkConnection.isConnectedToNetwork(requireActivity())) {
			shortToast(R.string.no_connection);
		} else {
			shortToast(profile.literals.lbl_inspection_loading);
		}
	}

	private void sendFaildQuestionsEmail() {
		if (currentInspection.accountInspectionModelId != null && NetworkConnection.isConnectedToNetwork(requireActivity())) {
			// The failed-question email opens only when isHavingFailedQuestions is set; otherwise
			// a toast explains there are none.
			if (currentInspection.isHavingFailedQuestions) {
				Intent emailIntent = new Intent(requireActivity(), SendEmailActivity.class);
				emailIntent.putExtra("SEND_EMAIL", 2);
				startActivity(emailIntent);
			} else {
				shortToast(profile.literals.lbl_no_failed_questions);
			}
		} else if (!NetworkConnection.isConnectedToNetwork(requireActivity())) {
			shortToast(R.string.no_connection);
		} else {
			shortToast(profile.literals.lbl_inspection_loading);
		}
	}

	private void showInspectionDetails() {
		if (currentInspection.accountInspectionModelId != null) {
			// No extras are passed; the details screen gets nothing from this fragment but the
			// started intent.
			Intent emailIntent = new Intent(requireActivity(), InspectionDetailsActivity.class);
			startActivity(emailIntent);
		} else {
			shortToast(profile.literals.lbl_inspection_loading);
		}
	}

	private void onStartReInspection() {
		// Only one re-inspection per inspection is allowed, as judged by checkReinspectionStarted
		// over local data.
		if (checkReinspectionStarted()) {
			Toast.makeText(requireActivity(), profile.literals.lbl_reinspection_started, Toast.LENGTH_SHORT).show();
		} else {
			if (currentInspection.accountInspectionModelId != null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
				builder.setTitle(profile.literals.lbl_re_inspection);
				builder.setMessage(profile.literals.lbl_reinspection_keep_answers);
				builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						// Yes keeps the existing answers (no reset); No passes true so the model's
						// fresh questions replace them.
						startReInspectionFlow(false);
					}
				}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						startReInspectionFlow(true);
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			} else {
				shortToast(profile.literals.lbl_inspection_loading);
			}
		}
	}

	private void startReInspectionFlow(boolean resetQuestionColumns) {
		// A Gson round trip builds a deep copy, so changes to the re-inspection never touch the
		// objects of currentInspection.
		Gson gson = new Gson();
		String json = gson.toJson(currentInspection);
		Inspection reInspection = gson.fromJson(json, Inspection.class);
		reInspection.inspectionState = InspectionState.NEW;
		// The copy keeps the original's id as its parent and gets id 0 so it is stored and
		// submitted as a new inspection.
		reInspection.parentInspectionId = currentInspection.inspectionId;
		reInspection.inspectionId = 0;
		InspectionModel inspectionModel = controller.getInspectionMode(currentInspection.accountInspectionModelId);
		// The model is applied only when resetting; when keeping answers the copied categories
		// stay. A missing model only raises a toast and the flow still continues with the copied
		// data.
		if (inspectionModel != null && resetQuestionColumns) {
			reInspection.setInspectionModel(inspectionModel);
		} else if (inspectionModel == null) {
			shortToast(profile.literals.lbl_reinspection_model_missing);
		}
		reInspection.flag = 0;
		reInspection.siteInchargeSignature = null;
		reInspection.siteInchargeName = null;
		reInspection.notes = null;
		reInspection.inspectionTypeId = "2";
		// The copy becomes the application's current inspection before NewInspectionActivity
		// opens, since that screen reads it from there.
		getYottaApplication().setCurrentInspection(reInspection);
		controller.saveInspection(reInspection);
		// finish only schedules the close, so the following startActivity on the same activity
		// still launches the new screen.
		requireActivity().finish();
		startActivity(new Intent(requireActivity(), NewInspectionActivity.class));
	}

	private boolean checkReinspectionStarted() {
		boolean started = false;
		// Scans every stored inspection without stopping at the first hit. With a current
		// inspectionId of 0, any stored inspection whose parentInspectionId is 0 also counts as a
		// match.
		List<Inspection> inspections = controller.getAllInspections();
		for (Inspection inspection : inspections) {
			if (inspection.parentInspectionId == currentInspection.inspectionId) {
				started = true;
			}
		}
		return started;
	}

	private void approveInspection() {
		if (inspectionLoadComplete) {
			inspectionView.clearFocus();
			// Status 1 is handed to the notes dialog and comes back unchanged in
			// onActivityChanged, which routes it to the approval path.
			InspectionNotesFragment notesFragment = InspectionNotesFragment.newInstance(1,
					currentInspection.inspectionId, currentInspection.modelWorkFlowStepId);
			notesFragment.setInspectionChangeListener(this);
			notesFragment.show(requireActivity().getFragmentManager(), "ApproveDialogFragment");
		} else {
			shortToast(profile.literals.lbl_inspection_loading);
		}
	}

	private void submitReInspection() {
		if (inspectionLoadComplete) {
			// Status 2 comes back through onActivityChanged to submitReInspectionToServer.
			InspectionNotesFragment notesFragment = InspectionNotesFragment.newInstance(2,
					currentInspection.inspectionId, currentInspection.modelWorkFlowStepId);
			notesFragment.setInspectionChangeListener(this);
			notesFragment.show(requireActivity().getFragmentManager(), "Re-InspectionDialogFragment");
		} else {
			shortToast(profile.literals.lbl_inspection_loading);
		}
	}

	private void returnInspection() {
		if (inspectionLoadComplete) {
			// Status 3 comes back through onActivityChanged to submitReturnInspectionToServer.
			InspectionNotesFragment notesFragment = InspectionNotesFragment.newInstance(3,
					currentInspection.inspectionId, currentInspection.modelWorkFlowStepId);
			notesFragment.setInspectionChangeListener(this);
			notesFragment.show(requireActivity().getFragmentManager(), "ReturnDialogFragment");
		} else {
			shortToast(profile.literals.lbl_inspection_loading);
		}
	}

	private void submitInspection(int submissionType) {
		// Reads the application's copy rather than the field, so notes set by
		// approveInspectionToServer are included.
		Inspection inspection = getYottaApplication().getCurrentInspection();
		// Stored before any dialog appears, because proceedForSubmission may run later from the
		// video dialog and reads the field then.
		inspectionSubmissionType = submissionType;
		if (inspection.accountInspectionModelId != null) {
			inspectionView.clearFocus();
			// Clearing focus first lets the view commit the answer being edited before both checks
			// walk the categories.
			boolean areAllMandatoryAnswered = checkIfAllRequiredQuestionsAnswered(inspection.accountQuestionCategories);
			boolean areAnswersValid = checkIfAllAnsweresAreValid(inspection.accountQuestionCategories);
			YLog.d("Checking Conditions", String.format(Locale.ENGLISH, "Mandatory:%s Valid:%s", areAllMandatoryAnswered, areAnswersValid));
			// Every condition must hold to go on; the else-if chain reports only the first failing
			// reason, in the order mandatory, valid, already running.
			if (areAllMandatoryAnswered && areAnswersValid && !isSubmissionInProgress()) {
				double fileSize = getVideoFilesSize(inspection);
				// Any local video adds to the size, and a non-zero total asks for confirmation
				// before the upload starts.
				if (fileSize > 0) {
					showVideoFilesAlert(fileSize);
				} else {
					proceedForSubmission();
				}
			} else if (!areAllMandatoryAnswered) {
				longToast(R.string.mandatory_string);
			} else if (!areAnswersValid) {
				longToast(R.string.valid_answers_string);
			} else if (isSubmissionInProgress()) {
				longToast(profile.literals.lbl_error_multiple_inspection_submit);
			}
		} else {
			shortToast(profile.literals.lbl_inspection_loading);
		}
	}

	private void updateInspection() {
		Inspection inspection = getYottaApplication().getCurrentInspection();
		// Updating skips the mandatory and validity checks used by submitInspection and goes
		// straight to the video check and submission.
		inspectionSubmissionType = 11002;
		getYottaApplication().setCurrentInspection(inspection);
		double fileSize = getVideoFilesSize(inspection);
		if (fileSize > 0) {
			showVideoFilesAlert(fileSize);
		} else {
			proceedForSubmission();
		}
	}

	private void showVideoFilesAlert(double fileSize) {
		AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
		builder.setTitle(getString(R.string.upload_alert));
		// %.0f rounds the total to whole megabytes; 12.6 MB is shown as 13, and anything under 0.5
		// MB is shown as 0 even though the dialog appears.
		builder.setMessage(String.format(Locale.ENGLISH, "%s %.0f %s", getString(R.string.submission_part1),
				fileSize, getString(R.string.submission_part2)));
		builder.setCancelable(false).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				proceedForSubmission();
			}
		}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private boolean isSubmissionInProgress() {
		// The running state of the service is the only guard against two submissions at once; it
		// is checked again in proceedForSubmission because a dialog may open in between.
		return SubmitInspectionService.isServiceRunning(requireActivity());
	}

	private double getVideoFilesSize(Inspection inspection) {
		double fileSize = 0;
		List<QuestionCategory> questionCategories = inspection.accountQuestionCategories;
		for (QuestionCategory category : questionCategories) {
			List<Question> questions = category.accountQuestions;
			for (Question question : questions) {
				// Only videos with a localPath count, since only those still have a file on the
				// device; File.length gives 0 for a path that no longer exists.
				List<Video> videos = question.attachments.videos;
				if (videos != null && videos.size() > 0) {
					for (Video video : videos) {
						if (video.localPath != null) {
							File file = new File(video.localPath);
							fileSize += getFileSizeinMB(file);
						}
					}
				}
			}
		}
		return fileSize;
	}

	private double getFileSizeinMB(File file) {
		// Bytes to mebibytes: 3,145,728 bytes gives 3.0, and 5,242,880 plus 1,048,576 bytes in
		// getVideoFilesSize sum to 6.0.
		return file.length() / (1024.0 * 1024.0);
	}

	private void proceedForSubmission() {
		if (!isSubmissionInProgress()) {
			// Only a normal submission asks for a signature or a yes/no confirmation; update
			// (11002) and approve (11003) go straight to the service.
			if (inspectionSubmissionType == 11001) {
				if (currentInspection.isSignatureRequired) {
					// Shown uncancelable so the signature step cannot be dismissed by tapping
					// outside it.
					DialogFragment dialog = new SendInspectionFragment();
					dialog.setCancelable(false);
					dialog.show(requireActivity().getFragmentManager(), "NoticeDialogFragment");
				} else {
					showDirectSubmitDialog();
				}
			} else {
				saveInspectionToServer();
			}
		} else {
			longToast(profile.literals.lbl_error_multiple_inspection_submit);
		}
	}

	private void saveInspectionToServer() {
		Intent subMissionService = new Intent(requireActivity(), SubmitInspectionService.class);
		// The service learns what to do only from this extra; the inspection itself is read from
		// shared state elsewhere.
		subMissionService.putExtra("INSPECTION_SUBMISSION", inspectionSubmissionType);
		// From API 26 a service started this way has to be started with startForegroundService and
		// must call startForeground soon after, or the system stops it.
		if (Build.VERSION.SDK_INT >= 26) {
			requireActivity().startForegroundService(subMissionService);
		} else {
			requireActivity().startService(subMissionService);
		}
		// The screen closes as soon as the service is started; the outcome is not waited for here.
		requireActivity().finish();
	}

	@Override
	public void onEditInspection() {
		// Re-inspection copies get a parent id in startReInspectionFlow, and only inspections with
		// no parent may edit their metadata.
		if (currentInspection.parentInspectionId == 0) {
			editInspectionListener.onEditInspection();
		} else {
			Toast.makeText(requireActivity(), profile.literals.lbl_edit_metadata_restricted, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void drawComplete() {
		// Called by InspectionView when it finishes drawing; does the same visibility switch as
		// viewUpdate but leaves inspectionLoadComplete untouched.
		progress.setVisibility(View.GONE);
		inspectionView.setVisibility(View.VISIBLE);
	}

	// Message 1 loads the inspection; messages 2 and 3 delete the local copy and close the screen
	private final class ServiceHandler extends Handler {
		ServiceHandler(Looper looper) {
			super(looper);
		}

		/**
		 * Runs on the background looper, so database calls here do not block the UI; any UI work
		 * is posted to mainHandler.
		 */
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					// Skipped once the fragment is detached or the activity is closing, so no
					// result is posted to a screen that is going away.
					if (currentInspection != null && (isAdded()) && !requireActivity().isFinishing()) {
						// Only inspections already known to the server (positive id) are compared
						// with a stored copy; new drafts go straight to the UI.
						if (currentInspection.inspectionId > 0) {
							Inspection inspection = getInspectionById(currentInspection.inspectionId);
							if (inspection != null) {
								// For flag 4 the stored copy is deleted and the in-memory
								// inspection is kept as it is.
								if (currentInspection.flag == 4) {
									controller.deleteInspection(inspection);
								} else {
									// An inspection shown with flag 2 whose stored copy has
									// another flag loses that copy; otherwise the stored copy
									// replaces the in-memory one and is published to the
									// application.
									if (currentInspection.flag == 2 && inspection.flag != 2) {
										controller.deleteInspection(inspection);
									} else {
										currentInspection = inspection;
									}
									if (isAdded() && !requireActivity().isFinishing()) {
										getYottaApplication().setCurrentInspection(currentInspection);
									}
								}
							}
						}
						// Posted whether or not a stored copy was found; myRunnable decides
						// between drawing locally and fetching.
						mainHandler.post(myRunnable);
					}
					break;
				case 2:
				case 3:
					// Messages 2 and 3 both delete files and record on this thread, then
					// deleteInspection closes the screen on the UI thread.
					removeInspection();
					mainHandler.post(deleteInspection);
					break;
				default:
					break;
			}
		}
	}

	private void loadCurrentInspectionData(int inspectionId) {
		// Retrofit delivers enqueue callbacks on the Android main thread, so the UI can be touched
		// directly in the callbacks below.
		Call<Inspection> call = APIUtils.getAPIService().getIncidentUsingId(Utils.getTokenString(requireActivity()), inspectionId);
		call.enqueue(new Callback<Inspection>() {

			@Override
			public void onResponse(Call<Inspection> call, Response<Inspection> response) {
				progress.setVisibility(View.GONE);
				// Requires a successful response, a body and a fragment that is still attached or
				// visible; any other outcome falls to the error branch.
				if (response.isSuccessful() && response.body() != null && (isAdded() || isVisible())) {
					Inspection inspection = response.body();
					if (inspection.weightageTypeId > 0) {
						inspectionView.setShowCategoryScores(true);
					}
					fillAnswerEssentials(inspection);
					// Server-loaded inspections start read-only and are enabled only in the case
					// below.
					inspectionView.setInspectionEnabled(false);
					// The server body's flag is replaced by the local one, so the menu and
					// permission checks keep working on the flag the screen opened with.
					inspection.flag = currentInspection.flag;
					currentInspection = inspection;
					// When no stored copy exists and the inspection is in progress and created by
					// this user, it is saved locally as isLocal and becomes editable; in every
					// other case it stays read-only.
					if (getInspectionById(currentInspection.inspectionId) == null) {
						if (currentInspection.flag == InspectionState.IN_PROGRESS.ordinal() && currentInspection.createdBy == profile.userId) {
							currentInspection.isLocal = true;
							controller.saveInspection(currentInspection);
							inspectionView.setInspectionEnabled(true);
						}
					}
					((YottaApplication) requireActivity().getApplication()).setCurrentInspection(currentInspection);
					inspectionView.setInspectionContent(currentInspection, null);
					// Posting to the view runs viewUpdate after the content just set has been
					// queued for drawing.
					inspectionView.post(viewUpdate);
					if (currentInspection != null) {
						((AppCompatActivity) requireActivity()).getSupportActionBar().setTitle(currentInspection.inspectionName);
					}
					if (inspectionView != null) {
						inspectionView.onResume();
					}
				} else {
					// A 401 shows the re-login dialog only when the token has really expired;
					// other 401 responses show nothing.
					if (response.code() == 401) {
						if (((BaseActivity) requireActivity()).hasTokenExpired()) {
							((BaseActivity) requireActivity()).showReLoginDialog(getString(R.string.authorization_expired));
						}
					} else {
						shortToast(R.string.unknown_error);
					}
				}
			}

			@Override
			public void onFailure(Call<Inspection> call, Throwable t) {
				progress.setVisibility(View.GONE);
				shortToast(R.string.unknown_error);
			}
		});
	}

	private Inspection getInspectionById(int inspectionId) {
		Inspection localInspection = null;
		List<Inspection> inspections = controller.getAllInspections();
		for (Inspection inspection : inspections) {
			// Ids of 0 or below never match, so a new draft always gives null; with duplicates the
			// last stored match wins.
			if (inspection.inspectionId > 0 && inspection.inspectionId == inspectionId) {
				localInspection = inspection;
			}
		}
		return localInspection;
	}

	@Override
	public void onActivityChanged(int status, String notes) {
		// The status is the one given to InspectionNotesFragment; values other than 1, 2 and 3 are
		// ignored.
		if (status == 1) {
			approveInspectionToServer(notes);
		} else if (status == 2) {
			submitReInspectionToServer(status, notes);
		} else if (status == 3) {
			submitReturnInspectionToServer(status, notes);
		}
	}

	private void approveInspectionToServer(String notes) {
		currentInspection.notes = notes;
		// Stored in the application object because submitInspection reads the inspection from
		// there, not from the field.
		getYottaApplication().setCurrentInspection(currentInspection);
		// Approval goes through the full submit checks and then the service with code 11003,
		// unlike return and re-inspect, which call the server directly.
		submitInspection(11003);
	}

	private void submitReturnInspectionToServer(int status, String notes) {
		if (NetworkConnection.isConnectedToNetwork(requireActivity())) {
			pd = ProgressDialog.show(requireActivity(), "", "Loading...", true);
			pd.setCancelable(false);
			InspectionActivity inspectionActivity = new InspectionActivity();
			inspectionActivity.flag = status;
			inspectionActivity.inspectionId = currentInspection.inspectionId;
			inspectionActivity.modelWorkFlowStepId = currentInspection.modelWorkFlowStepId;
			inspectionActivity.notes = notes;
			// The body carries the status, ids, workflow step and notes typed in the dialog.
			Call<Void> call = APIUtils.getAPIService().returnIncident(Utils.getTokenString(requireActivity()), "application/json", inspectionActivity);
			call.enqueue(new Callback<Void>() {
				@Override
				public void onResponse(Call<Void> call, Response<Void> response) {
					pd.cancel();
					if (response.isSuccessful()) {
						shortToast(profile.literals.lbl_return_inspection_success);
						// After a successful return a second progress dialog covers the local
						// delete, which deleteInspection cancels when done.
						pd = ProgressDialog.show(requireActivity(), "", getString(R.string.delete_data), true);
						pd.setCancelable(false);
						Message msg = mServiceHandler.obtainMessage();
						// Message 3 deletes the local copy on the background thread and then posts
						// deleteInspection to close the screen.
						msg.what = 3;
						mServiceHandler.sendMessage(msg);
					} else {
						if (response.code() == 401) {
							if (((BaseActivity) requireActivity()).hasTokenExpired()) {
								((BaseActivity) requireActivity()).showReLoginDialog(getString(R.string.authorization_expired));
							}
						} else {
							Toast.makeText(requireActivity(), R.string.activity_failure, Toast.LENGTH_SHORT).show();
						}
					}
				}

				@Override
				public void onFailure(Call<Void> call, Throwable t) {
					pd.cancel();
					Toast.makeText(requireActivity(), R.string.activity_failure, Toast.LENGTH_SHORT).show();
				}
			});
		} else {
			Toast.makeText(requireActivity(), R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
		}
	}

	private void submitReInspectionToServer(int status, String notes) {
		if (NetworkConnection.isConnectedToNetwork(requireActivity())) {
			pd = ProgressDialog.show(requireActivity(), "", "Loading...", true);
			pd.setCancelable(false);
			InspectionActivity inspectionActivity = new InspectionActivity();
			inspectionActivity.flag = status;
			inspectionActivity.inspectionId = currentInspection.inspectionId;
			inspectionActivity.modelWorkFlowStepId = currentInspection.modelWorkFlowStepId;
			inspectionActivity.notes = notes;
			// Same body as the return call, sent to the rejectInspection endpoint with status 2.
			Call<Void> call = APIUtils.getAPIService().rejectInspection(Utils.getTokenString(requireActivity()), "application/json", inspectionActivity);
			call.enqueue(new Callback<Void>() {
				@Override
				public void onResponse(Call<Void> call, Response<Void> response) {
					pd.cancel();
					if (response.isSuccessful()) {
						shortToast(profile.literals.lbl_return_inspection_success);
						UpdateInspectionsEvent update = new UpdateInspectionsEvent();
						// Posting the event lets inspection lists refresh before this screen
						// closes.
						EventBus.getDefault().post(update);
						requireActivity().finish();
						// Here the local copy is deleted on the callback's thread, not on the
						// background handler, and its files are not removed as removeInspection
						// does.
						controller.deleteInspection(currentInspection);
					} else {
						if (response.code() == 401) {
							if (((BaseActivity) requireActivity()).hasTokenExpired()) {
								((BaseActivity) requireActivity()).showReLoginDialog(getString(R.string.authorization_expired));
							}
						} else {
							Toast.makeText(requireActivity(), R.string.activity_failure, Toast.LENGTH_SHORT).show();
						}
					}
				}

				@Override
				public void onFailure(Call<Void> call, Throwable t) {
					pd.cancel();
					Toast.makeText(requireActivity(), R.string.activity_failure, Toast.LENGTH_SHORT).show();
				}
			});
		} else {
			Toast.makeText(requireActivity(), R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
		}
	}

	private boolean checkIfAllRequiredQuestionsAnswered(List<QuestionCategory> accountCategories) {
		boolean areAllAnswered = true;
		for (QuestionCategory category : accountCategories) {
			List<Question> questions = category.accountQuestions;
			// The loop condition also reads areAllAnswered, so after the first missing answer no
			// further question in any category is checked and only that question is scrolled to.
			for (int i = 0; i < questions.size() && areAllAnswered; i++) {
				Question question = questions.get(i);
				boolean needsToBeAnswered = isQuestionMandatory(question);
				// Multi-text questions are checked box by box whenever they are visible and
				// editable, even when the question itself is not marked required.
				if (question.questionTypeId == QuestionTypes.MULTI_TEXT.getQuestionTypeId() && question.isQuestionVisible
						&& isQuestionEditable(question)) {
					areAllAnswered = checkAllEntriesAnswered(question);
				} else if (needsToBeAnswered && question.isQuestionVisible && isQuestionVisible(question)) {
					if (!question.isAnswered) {
						areAllAnswered = false;
					}
				}
				if (!areAllAnswered) {
					// Question views are tagged with their accountQuestionId, which is how the
					// first unanswered one is found and scrolled to.
					View view = inspectionView.findViewWithTag(question.accountQuestionId);
					if (view != null) {
						inspectionView.scrollToView((int) view.getX(), (int) view.getY());
					}
				}
			}
		}
		return areAllAnswered;
	}

	private boolean isQuestionMandatory(Question question) {
		// A required question the user cannot edit is not mandatory for this user.
		return question.isRequired && isQuestionEditable(question);
	}

	private boolean isQuestionVisible(Question question) {
		boolean result;
		// The submit side applies to flag 0, or flag 5 when the user created the inspection, and
		// needs submitDisplay and the submit right. The approve side needs flag 2, approveDisplay
		// and the pending right. Example: flag 2, approveDisplay true and pending 1 give true
		// whatever the submit permissions are.
		boolean hasSubmitGoverned = ((currentInspection.flag == 0)
				|| (currentInspection.flag == 5 && currentInspection.createdBy == profile.userId))
				&& question.questionPermissions.submitDisplay && hasRight(true);
		boolean hasApproveGoverned = currentInspection.flag == 2 && question.questionPermissions.approveDisplay
				&& hasRight(false);
		result = hasSubmitGoverned || hasApproveGoverned;
		return result;
	}

	private boolean isQuestionEditable(Question question) {
		boolean result;
		// The same two-sided rule as isQuestionVisible, using submitEdit and approveEdit.
		boolean hasSubmitGoverned = ((currentInspection.flag == 0)
				|| (currentInspection.flag == 5 && currentInspection.createdBy == profile.userId))
				&& question.questionPermissions.submitEdit
				&& hasRight(true);
		boolean hasApproveGoverned = currentInspection.flag == 2 && question.questionPermissions.approveEdit
				&& hasRight(false);
		result = hasSubmitGoverned || hasApproveGoverned;
		return result;
	}

	/**
	 * The submit (or pending) right of the rights set for the service in use, as InspectionView
	 * reads it: inspectionRights for inspections, pInsRights for project inspections.
	 */
	private boolean hasRight(boolean submit) {
		// Any service index other than project inspections, including an unknown one, falls
		// through to inspectionRights.
		if (serviceInUse == YottaServicesAvailable.YOTTA_PROJECTINSPECTIONS.getIndex()) {
			return submit ? profile.pInsRights.submit == 1 : profile.pInsRights.pending == 1;
		}
		return submit ? profile.inspectionRights.submit == 1 : profile.inspectionRights.pending == 1;
	}

	private boolean checkIfAllAnsweresAreValid(ArrayList<QuestionCategory> accountCategories) {
		boolean areAllValid = true;
		for (QuestionCategory category : accountCategories) {
			List<Question> questions = category.accountQuestions;
			// Like the mandatory check, this stops looking at further questions once one invalid
			// answer is found.
			for (int i = 0; i < questions.size() && areAllValid; i++) {
				Question question = questions.get(i);
				// Visibility here depends only on permissions; the question's own
				// isQuestionVisible flag is not consulted, unlike the mandatory check.
				if (isQuestionVisible(question)) {
					if (question.questionTypeId == QuestionTypes.MULTI_TEXT.getQuestionTypeId()) {
						areAllValid = checkAllEntriesRight(question);
					} else {
						if (!question.isAnswerValid) {
							areAllValid = false;
						}
					}
				}
			}
		}
		return areAllValid;
	}

	private boolean checkAllEntriesRight(Question question) {
		boolean areRight = true;
		List<InspectionMultiTextBox> answers = question.multiTextBoxes;
		for (InspectionMultiTextBox answer : answers) {
			// A box is judged only when it has a validation rule (dataValidationId above 0) and a
			// value, so an empty box never makes the question invalid.
			if (answer.dataValidationId > 0 && !TextUtils.isEmpty(answer.value)) {
				if (!answer.isAnswerValid) {
					areRight = false;
					YLog.d(TAG, "Multi Answer wrong");
				}
			}
		}
		return areRight;
	}

	private boolean checkAllEntriesAnswered(Question question) {
		boolean areAllAnswered = true;
		List<InspectionMultiTextBox> answers = question.multiTextBoxes;
		for (InspectionMultiTextBox answer : answers) {
			// The first required box without an answer ends the scan; a question with no boxes
			// counts as answered.
			if (answer.isRequired && !answer.isAnswered) {
				areAllAnswered = false;
				break;
			}
		}
		return areAllAnswered;
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(SaveInspectionEvent event) {
		// Runs on the main thread when a SaveInspectionEvent is posted, refreshing the question
		// held in Session.
		Session.getCurrentQuestion().refresh();
	}

	private Runnable deleteInspection = new Runnable() {
		@Override
		public void run() {
			// Cancels the dialog shown by whichever path sent message 2 or 3, so those paths must
			// set pd before sending.
			pd.cancel();
			// Project inspections also get a local broadcast so their screens can refresh.
			if (currentInspection.projectInspectionId != null) {
				LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(new Intent("PROJECT_INSPECTION_UPDATE_RECEIVER"));
			}
			// Clearing the application's current inspection keeps later screens from reading the
			// deleted one.
			getYottaApplication().setCurrentInspection(null);
			UpdateInspectionsEvent event = new UpdateInspectionsEvent();
			EventBus.getDefault().post(event);
			requireActivity().finish();
		}
	};

	private void removeInspection() {
		// Files go before the record; this runs on the background thread from ServiceHandler and
		// in DeleteInspectionTask.
		currentInspection.deleteFilesForInspections();
		controller.deleteInspection(currentInspection);
		YLog.d(TAG, "Inspection Deleted");
	}

	private void showDirectSubmitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
		builder.setTitle(profile.literals.lbl_submit_inspection);
		builder.setMessage(profile.literals.lbl_inspection_submit_text);
		builder.setCancelable(false).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				// This local profile from the application object shadows the field; when present
				// its userId is stamped as creator and last submitter.
				UserProfile profile = getYottaApplication().getProfile();
				if (profile != null) {
					currentInspection.createdBy = profile.userId;
					currentInspection.lastSubmittedBy = profile.userId;
				}
				// Marked and saved locally before the service starts, so the stored copy shows a
				// submission in process.
				currentInspection.isSubmissionInProcess = true;
				getYottaApplication().setCurrentInspection(currentInspection);
				controller.saveInspection(currentInspection);
				saveInspectionToServer();
			}
		}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void showDeleteDraftDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
		builder.setTitle(getString(R.string.delete));
		builder.setMessage(getString(R.string.delete_local_data));
		builder.setCancelable(false).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				pd = ProgressDialog.show(requireActivity(), "", getString(R.string.delete_data), true);
				pd.setCancelable(false);
				Message msg = mServiceHandler.obtainMessage();
				// Message 2 deletes the local copy on the background thread and then closes the
				// screen through deleteInspection.
				msg.what = 2;
				mServiceHandler.sendMessage(msg);
			}
		}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void showDeleteInprogressDialog() {
		// Only in-progress inspections on the server come here, so the network is needed before
		// the dialog even opens.
		if (NetworkConnection.isConnectedToNetwork(requireActivity())) {
			AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
			builder.setTitle(getString(R.string.delete));
			builder.setMessage(profile.literals.lbl_delete_inprogress_data);
			builder.setCancelable(false).setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					deleteInspectionFromServer();
				}
			}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			shortToast(R.string.no_connection);
		}
	}

	private void showReloadDialog() {
		if (NetworkConnection.isConnectedToNetwork(requireActivity())) {
			AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
			builder.setTitle(getString(R.string.reload));
			builder.setMessage(profile.literals.lbl_reload_data);
			builder.setCancelable(false).setPositiveButton(getString(R.string.reload), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					// The connection is checked again on confirm because it may drop while the
					// dialog is open; the reload removes the local copy and closes the screen.
					if (NetworkConnection.isConnectedToNetwork(requireActivity())) {
						pd = ProgressDialog.show(requireActivity(), "", getString(R.string.delete_data), true);
						pd.setCancelable(false);
						Message msg = mServiceHandler.obtainMessage();
						msg.what = 2;
						mServiceHandler.sendMessage(msg);
					} else {
						shortToast(R.string.no_connection);
					}
				}
			}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			shortToast(R.string.no_connection);
		}
	}

	private void showUpdateInspectionDialog() {
		// Blocked while a submission service is running, with the same message as a second submit.
		if (!isSubmissionInProgress()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
			builder.setTitle(getString(R.string.update));
			builder.setMessage(getString(R.string.update_local_data));
			builder.setCancelable(false).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					updateInspection();
				}
			}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			shortToast(profile.literals.lbl_error_multiple_inspection_submit);
		}
	}

	@Override
	public void onDetach() {
		if (inspectionView != null) {
			inspectionView.onDestroy();
		}
		EventBus.getDefault().unregister(this);
		// Quitting the looper drops messages still waiting in its queue, so a load or delete not
		// yet started will not run.
		thread.quit();
		super.onDetach();
	}

	@Override
	public void onSiteChanged(Site site) {
		// Only the in-memory inspection changes here; the new site is saved when the inspection is
		// next saved or submitted.
		currentInspection.siteId = site.siteId;
		currentInspection.site = site.description;
		currentInspection.zoneId = site.zoneId;
	}

	private void deleteInspectionFromServer() {
		if (NetworkConnection.isConnectedToNetwork(requireActivity())) {
			pd = ProgressDialog.show(requireActivity(), "", getString(R.string.delete_data), true);
			pd.setCancelable(false);
			Call<Void> call = APIUtils.getAPIService().deleteIncident(Utils.getTokenString(requireActivity()), currentInspection.inspectionId);
			call.enqueue(new Callback<Void>() {
				@Override
				public void onResponse(Call<Void> call, Response<Void> response) {
					pd.cancel();
					if (response.isSuccessful()) {
						// Server deletion succeeded, so the local copy is removed the same way as
						// a draft, through message 2.
						pd = ProgressDialog.show(requireActivity(), "", getString(R.string.delete_data), true);
						pd.setCancelable(false);
						Message msg = mServiceHandler.obtainMessage();
						msg.what = 2;
						mServiceHandler.sendMessage(msg);
					} else {
						if (response.code() == 401) {
							if (((BaseActivity) requireActivity()).hasTokenExpired()) {
								((BaseActivity) requireActivity()).showReLoginDialog(getString(R.string.authorization_expired));
							}
						} else {
							shortToast(R.string.unknown_error);
						}
					}
				}

				@Override
				public void onFailure(Call<Void> call, Throwable t) {
					pd.cancel();
					shortToast(R.string.unknown_error);
				}
			});
		} else {
			longToast(R.string.no_connection);
		}
	}

	private void fillAnswerEssentials(Inspection inspectionRoot) {
		for (QuestionCategory category : inspectionRoot.accountQuestionCategories) {
			// Categories without a question list are skipped.
			if (category.accountQuestions == null) continue;
			for (Question question : category.accountQuestions) {
				// Top-level questions are always made visible; follow-up questions keep their flag
				// until checkAndUpdateFollowups changes it.
				if (!question.isFollowUpQuestion && !question.isQuestionVisible) {
					question.isQuestionVisible = true;
				}
				if (question.questionTypeId == QuestionTypes.TEXT.getQuestionTypeId()
						|| question.questionTypeId == QuestionTypes.MULTI_LINE_TEXT.getQuestionTypeId()) {
					// Flags are only ever set to true here, never cleared, so a question already
					// marked answered stays marked.
					if (!TextUtils.isEmpty(question.answer)) {
						question.isAnswered = true;
					}
				} else {
					if (question.questionTypeId == QuestionTypes.MULTIPLE_CHOICE.getQuestionTypeId()
							|| question.questionTypeId == QuestionTypes.CHECK_BOXES.getQuestionTypeId()
							|| question.questionTypeId == QuestionTypes.SPINNER.getQuestionTypeId()) {
						if (question.accountPossibleAnswers != null && question.accountPossibleAnswers.size() > 0) {
							boolean optionSelected = false;
							// Stops at the first selected option: with options [false, true, true]
							// only index 1 marks the question answered and has its follow-ups
							// updated.
							for (int i = 0; i < question.accountPossibleAnswers.size() && !optionSelected; i++) {
								PossibleAnswer possibleAnswer = question.accountPossibleAnswers.get(i);
								if (possibleAnswer.value) {
									optionSelected = true;
									question.isAnswered = true;
									if (possibleAnswer.followUpQuestions != null) {
										inspectionRoot.checkAndUpdateFollowups(possibleAnswer);
									}
								}
							}
						}
					} else if (question.questionTypeId == QuestionTypes.SCALE.getQuestionTypeId()
							|| question.questionTypeId == QuestionTypes.DATE.getQuestionTypeId()
							|| question.questionTypeId == QuestionTypes.TIME.getQuestionTypeId()
							|| question.questionTypeId == QuestionTypes.GEO_LOCATION.getQuestionTypeId()
							|| question.questionTypeId == QuestionTypes.TEMPERATURE_GRID.getQuestionTypeId()) {
						// For these types the mere presence of any possible answer counts as
						// answered, whatever its value.
						if (question.accountPossibleAnswers != null && question.accountPossibleAnswers.size() > 0) {
							question.isAnswered = true;
						}
					} else if (question.questionTypeId == QuestionTypes.MULTI_TEXT.getQuestionTypeId()) {
						for (InspectionMultiTextBox multiText : question.multiTextBoxes) {
							// Each box is marked separately; a null or empty value leaves it
							// unanswered, which checkAllEntriesAnswered then reports.
							boolean hasNotAns = multiText.value == null || multiText.value.length() <= 0;
							if (!hasNotAns) {
								multiText.isAnswered = true;
							}
						}
					} else if (question.questionTypeId == QuestionTypes.TABLE_VIEW.getQuestionTypeId()
							|| question.questionTypeId == QuestionTypes.STATIC.getQuestionTypeId()) {
						// Table and static questions count as answered once they have any rows.
						if (question.tableViewRows != null && question.tableViewRows.size() > 0) {
							question.isAnswered = true;
						}
					}
				}
			}
		}
	}

	private Runnable myRunnable = new Runnable() {
		@Override
		public void run() {
			// Runs on the main thread via mainHandler; skipped once the fragment is detached and
			// invisible or the activity is finishing.
			if ((isAdded() || isVisible()) && !requireActivity().isFinishing()) {
				updateUIwithInspection();
			}
		}
	};

	private void updateUIwithInspection() {
		if (currentInspection != null) {
			// A loaded model id and categories mean the data is already on the device and can be
			// drawn; otherwise it is fetched from the server by id.
			if (currentInspection.accountInspectionModelId != null && currentInspection.accountQuestionCategories != null) {
				if (currentInspection.weightageTypeId > 0) {
					inspectionView.setShowCategoryScores(true);
				}
				fillAnswerEssentials(currentInspection);
				// Flag -1 makes the local inspection read-only; every other flag leaves the view's
				// enabled state unchanged.
				if (currentInspection.flag == -1) {
					inspectionView.setInspectionEnabled(false);
				}
				inspectionView.setInspectionContent(currentInspection, null);
				inspectionView.post(viewUpdate);
			} else {
				loadCurrentInspectionData(currentInspection.inspectionId);
			}
		} else {
			// Reached when the background step left no inspection; the screen closes.
			shortToast(R.string.something_went_wrong);
			requireActivity().finish();
		}
	}

	private Runnable viewUpdate = new Runnable() {

		@Override
		public void run() {
			if ((isAdded() || isVisible()) && !requireActivity().isFinishing()) {
				progress.setVisibility(View.GONE);
				inspectionView.setVisibility(View.VISIBLE);
				inspectionView.scrollToTop();
				// From here on the dialogs guarded by inspectionLoadComplete are allowed to open.
				inspectionLoadComplete = true;
			}
			YLog.d("UI Update", " View draw complete");
		}
	};

	private boolean isUserApprover() {
		boolean isApprover = false;
		// Unlike hasRight, an unknown service or a null rights object gives false here, and in the
		// three checks below.
		if (serviceInUse == YottaServicesAvailable.YOTTA_INSPECTION.getIndex()) {
			if (profile.inspectionRights != null) {
				isApprover = profile.inspectionRights.pending == 1;
			}
		} else if (serviceInUse == YottaServicesAvailable.YOTTA_PROJECTINSPECTIONS.getIndex()) {
			if (profile.pInsRights != null) {
				isApprover = profile.pInsRights.pending == 1;
			}
		}
		return isApprover;
	}

	private boolean isUserSubmitter() {
		boolean isSubmitter = false;
		if (serviceInUse == YottaServicesAvailable.YOTTA_INSPECTION.getIndex()) {
			if (profile.inspectionRights != null) {
				isSubmitter = profile.inspectionRights.submit == 1;
			}
		} else if (serviceInUse == YottaServicesAvailable.YOTTA_PROJECTINSPECTIONS.getIndex()) {
			if (profile.pInsRights != null) {
				isSubmitter = profile.pInsRights.submit == 1;
			}
		}
		return isSubmitter;
	}

	private boolean canUserChangeSite() {
		boolean canUserChangeSite = false;
		if (serviceInUse == YottaServicesAvailable.YOTTA_INSPECTION.getIndex()) {
			if (profile.inspectionRights != null) {
				// Changing the site also needs an inspection with no parent, so re-inspection
				// copies never show the item.
				canUserChangeSite = profile.inspectionRights.updateSite == 1 && currentInspection.parentInspectionId == 0;
			}
		} else if (serviceInUse == YottaServicesAvailable.YOTTA_PROJECTINSPECTIONS.getIndex()) {
			if (profile.pInsRights != null) {
				canUserChangeSite = profile.pInsRights.updateSite == 1 && currentInspection.parentInspectionId == 0;
			}
		}
		return canUserChangeSite;
	}

	private boolean isUserReInspector() {
		boolean isReInspector = false;
		if (serviceInUse == YottaServicesAvailable.YOTTA_INSPECTION.getIndex()) {
			if (profile.inspectionRights != null) {
				isReInspector = profile.inspectionRights.reInspection == 1;
			}
		} else if (serviceInUse == YottaServicesAvailable.YOTTA_PROJECTINSPECTIONS.getIndex()) {
			if (profile.pInsRights != null) {
				isReInspector = profile.pInsRights.reInspection == 1;
			}
		}
		return isReInspector;
	}

	private boolean canUserSendEmails() {
		// Either the user or the group email setting being 1 is enough.
		return profile.allowUserEmails == 1 || profile.allowGroupEmails == 1;
	}

	/**
	 * Another way to delete the local copy: the progress dialog is shown on the UI thread, files
	 * and record are removed in the background, and the screen closes like deleteInspection but
	 * without the project-inspection broadcast.
	 */
	private class DeleteInspectionTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			pd = ProgressDialog.show(requireActivity(), "", getString(R.string.deleting));
			pd.show();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			removeInspection();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			pd.cancel();
			getYottaApplication().setCurrentInspection(null);
			UpdateInspectionsEvent event = new UpdateInspectionsEvent();
			EventBus.getDefault().post(event);
			requireActivity().finish();
			super.onPostExecute(result);
		}
	}
}
