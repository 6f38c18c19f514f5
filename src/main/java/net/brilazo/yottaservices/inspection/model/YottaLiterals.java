/*
 * Carries the wording of the inspection screens as public string fields, one per title, button
 * label, prompt or error message. The class has no methods and reads nothing itself; each new
 * instance starts with the English text written beside each field, and any field assigned later
 * simply replaces that text.
 */
package net.brilazo.yottaservices.inspection.model;

/**
 * Inspection labels and messages the server sends with the profile, so an account can word them
 * its own way. Each starts with a plain default, which a label missing from the reply keeps.
 */
public class YottaLiterals {
    /**
     * Fields run in ASCII order of their names, with underscores sorting before letters, so
     * lbl_re_inspection comes before lbl_reinspection_keep_answers and a new label belongs at its
     * sorted place.
     */
    public String lbl_action_filter_inspection = "Filter Inspections";
    public String lbl_action_updateModels = "Update Inspection Models";
    public String lbl_approve_inspection = "Approve Inspection";
    public String lbl_delete_inprogress_data = "Delete the data of this in-progress inspection?";
    public String lbl_delete_inspection = "Delete Inspection";
    public String lbl_edit_metadata_restricted = "The details of this inspection can't be edited.";
    public String lbl_error_inspection_name_length = "The inspection name is too long.";
    public String lbl_error_multiple_inspection_submit = "Another inspection is being sent. Please wait until it is done.";
    public String lbl_error_no_inspection_model = "Please select an inspection type.";
    public String lbl_error_no_inspection_name = "Please enter an inspection name.";
    /**
     * Some names are spelled oddly, such as this one and lbl_message_change_inspection_modle;
     * being public fields, renaming either breaks every place that reads it, so they stay as
     * written.
     */
    public String lbl_info_inspectied_in_current_qurter = "This site has already been inspected this quarter.";
    public String lbl_insp_submission = "This inspection is being sent.";
    public String lbl_inspection_already_signed = "This inspection is already signed. Changing it clears the signature.";
    public String lbl_inspection_details = "Inspection Details";
    public String lbl_inspection_loading = "Loading inspection...";
    public String lbl_inspection_submit_text = "Submit";
    public String lbl_message_change_inspection_modle = "Changing the inspection type clears the answers given. Continue?";
    /**
     * Texts ending in a question mark, as here and in lbl_delete_inprogress_data and
     * lbl_reinspection_keep_answers, are worded as yes-or-no prompts, while titles like the next
     * one carry no closing period.
     */
    public String lbl_message_submit_inspection = "Submit this inspection?";
    public String lbl_new_inspection = "New Inspection";
    public String lbl_no_failed_questions = "This inspection has no failed questions.";
    public String lbl_notes_invalid = "Please enter notes.";
    public String lbl_re_inspect = "Re-inspect";
    public String lbl_re_inspection = "Re-inspection";
    public String lbl_re_inspection_title = "Re-inspections";
    public String lbl_reinspection_keep_answers = "Keep the answers of the earlier inspection?";
    public String lbl_reinspection_model_missing = "The inspection type of this inspection is no longer available.";
    public String lbl_reinspection_started = "A re-inspection has already been started.";
    public String lbl_reload_data = "Reload Data";
    public String lbl_reload_inspection = "Reload Inspection";
    public String lbl_return_inspection = "Return Inspection";
    public String lbl_return_inspection_success = "The inspection was returned.";
    public String lbl_send_inspection = "Send Inspection";
    public String lbl_send_inspection_email = "Send Inspection by E-mail";
    public String lbl_start_reinspection = "Start Re-inspection";
    /**
     * These three, and the two update texts after them, describe the stages of sending an
     * inspection: in progress, done and, for submission only, failed.
     */
    public String lbl_submit_inspection = "Submitting inspection";
    public String lbl_submit_inspection_completed = "Inspection submitted";
    public String lbl_submit_inspection_failed = "Inspection could not be submitted";
    public String lbl_update_inspection = "Updating inspection";
    public String lbl_update_inspection_completed = "Inspection updated";
    public String lbl_yotta_inspection = "Inspections";
    public String lbl_yotta_inspection_setup = "Inspection Setup";
}
