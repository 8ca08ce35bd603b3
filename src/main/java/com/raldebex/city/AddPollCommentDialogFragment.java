package com.raldebex.city;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.raldebex.city.service.UpdatePollComments;
import com.raldebex.city.service.UpdatePolls;

/**
 * Fenetre de dialogue pour l'ajout d'un commentaire de sondage
 * 
 */
public class AddPollCommentDialogFragment extends SherlockDialogFragment implements DialogInterface.OnCancelListener,
        DialogInterface.OnDismissListener {

    /**
     * Champs editable du commentaire a ajouter
     */
    private EditText editTextPollComment;

    /**
     * Champs editable du lien a ajouter
     */
    private EditText editTextLink;

    /**
     * Texte indiquant le nombre de charateres saisies dans la zone editable du commentaire
     */
    private TextView nbCar;

    /**
     * Bouton d'enregistrement
     */
    private Button save;

    /**
     * Contexte d'utilisation de la vue
     */
    private Context context;

    /**
     * Fragment des commentaires
     */
    private static FragmentPollComments fragment;

    /**
     * Fenetre de dialogue
     */
    private AddPollCommentDialogFragment dialog;

    /**
     * Methode pour creer une fenetre de dialogue
     * 
     * @return fenetre de dialogue
     */
    public static AddPollCommentDialogFragment newInstance() {
        return new AddPollCommentDialogFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so the inner AddPollComment task can dismiss this dialog after a successful post.
        dialog = this;
        context = getActivity();
        getDialog().setTitle(R.string.community_add_a_poll_comment);
        View v = inflater.inflate(R.layout.add_poll_comment, container, false);
        editTextPollComment = (EditText) v.findViewById(R.id.edit_poll_comment);
        editTextLink = (EditText) v.findViewById(R.id.edit_poll_link);
        nbCar = (TextView) v.findViewById(R.id.lbl_nb_car);
        save = (Button) v.findViewById(R.id.btn_save);
        // The counter shows the current length out of 500, for example "(37/500)". The limit is
        // not enforced here.
        editTextPollComment.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Calcul le nombre de charateres saisies dans la zone editable du commentaire
                nbCar.setText("(" + editTextPollComment.length() + "/500)");
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A comment that is empty or only whitespace shows an error toast and starts no
                // task.
                boolean ok = true;
                // Test que le commentaire n'est pas vide
                if (editTextPollComment.getText() == null
                        || TextUtils.getTrimmedLength(editTextPollComment.getText().toString()) == 0) {
                    ok = false;
                    // Affichage popup d'erreur si c'est le cas
                    Toast.makeText(getActivity(), R.string.error_message_poll_comment_1, Toast.LENGTH_SHORT).show();
                }
                // fragment.lastPosition is reset to 0 before the task starts. This needs the
                // static fragment to be set, and so does fragment.pollId in doInBackground.
                if (ok) {
                    // Execution de l'ajout du commentaire
                    fragment.lastPosition = 0;
                    new AddPollComment().execute();
                }
            }
        });
        return v;
    }

    /**
     * Classe pour executer l'ajout du commentaire dans une tache de fond
     * 
     */
    private class AddPollComment extends AsyncTask<Void, Void, Boolean> {

        /**
         * Message d'erreur
         */
        private String error;

        /**
         * ID du devise correspondant au mobile
         */
        private String deviceId = null;

        @Override
        protected void onPreExecute() {
            // Desactive le bouton d'enregistrement
            save.setEnabled(false);
            // Both fields stay locked until onPostExecute, which re-enables them on success and on
            // failure.
            editTextPollComment.setFocusable(false);
            editTextPollComment.setClickable(false);
            editTextLink.setFocusable(false);
            editTextLink.setClickable(false);
            try {
                // Recupere l'ID du devise si le telephone est disponible
                TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(
                        Context.TELEPHONY_SERVICE);
                // deviceId stays null if the telephony lookup throws for any reason.
                deviceId = telephonyManager.getDeviceId();
            } catch (Exception e) {
                deviceId = null;
            }

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Ajout du commentaire
            error = UpdatePollComments.addPollComment(getActivity(), fragment.pollId, editTextPollComment.getText()
                    .toString(), editTextLink.getText().toString(), deviceId);
            // A null result counts as failure here. Only an empty string counts as success.
            return (error != null && error.equals(""));
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                // Si l'ajout a reussi, on synchronise le fragment des commentaires avec la BDD et on ferme la
                // fenetre de dialogue
                if (fragment != null) {
                    // Both the comment and poll timestamps are cleared before synchronize, so that
                    // sync does not start from the previous update times.
                    UpdatePollComments.lastUpdate = null;
                    UpdatePolls.lastUpdate = null;
                    fragment.synchronize();
                    dialog.dismiss();
                }
            } else {
                // Sinon on affiche un message d'erreur
                Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
            }
            editTextPollComment.setFocusable(true);
            editTextPollComment.setClickable(true);
            editTextLink.setFocusable(true);
            editTextLink.setClickable(true);
            // Active le bouton d'enregistrement
            save.setEnabled(true);
        }
    }

    /**
     * Accesseur du fragment des commentaires
     * 
     * @return Fragment des commentaires
     */
    public static FragmentPollComments getFragment() {
        return fragment;
    }

    /**
     * Mutateur du fragment des commentaires
     * 
     * @param fragment
     *            Nouveau fragment des commentaires
     */
    public static void setFragment(FragmentPollComments fragment) {
        // The field is static and shared by all instances, and it also supplies the pollId of the
        // comment.
        AddPollCommentDialogFragment.fragment = fragment;
    }

}
