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
import com.raldebex.city.service.UpdatePolls;

/**
 * Fenetre de dialogue pour l'ajout d'un sondage dans la communaute
 * 
 */
public class AddPollDialogFragment extends SherlockDialogFragment implements DialogInterface.OnCancelListener,
        DialogInterface.OnDismissListener {

    /**
     * Champ editable pour la question du sondage
     */
    private EditText editTextPoll;

    /**
     * Texte indiquant le nombre de charateres saisies dans la zone editable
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
     * Fragment des sondages
     */
    private static MyContentListFragment fragment;

    /**
     * Fenetre de dialogue
     */
    private AddPollDialogFragment dialog;

    /**
     * Methode pour creer une fenetre de dialogue
     * 
     * @return fenetre de dialogue
     */
    public static AddPollDialogFragment newInstance() {
        return new AddPollDialogFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so the inner AddPoll task can dismiss this dialog after the poll is added.
        dialog = this;
        context = getActivity();
        getDialog().setTitle(R.string.community_add_a_poll);
        View v = inflater.inflate(R.layout.add_poll, container, false);
        editTextPoll = (EditText) v.findViewById(R.id.edit_poll);
        nbCar = (TextView) v.findViewById(R.id.lbl_nb_car);
        save = (Button) v.findViewById(R.id.btn_save);
        // The counter shows the current length against 200, for example "(45/200)". Nothing here
        // limits the input.
        editTextPoll.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Calcul le nombre de charateres saisies dans la zone editable
                nbCar.setText("(" + editTextPoll.length() + "/200)");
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
                // A question that is empty or only whitespace is refused with a toast, and no task
                // is started.
                boolean ok = true;
                // Test que la question n'est pas vide
                if (editTextPoll.getText() == null || TextUtils.getTrimmedLength(editTextPoll.getText().toString()) == 0) {
                    ok = false;
                    // Affichage popup d'erreur
                    Toast.makeText(getActivity(), R.string.error_message_poll_1, Toast.LENGTH_SHORT).show();
                }
                if (ok) {
                    // Execution de l'ajout du sondage
                    new AddPoll().execute();
                }

            }
        });
        return v;
    }

    /**
     * Classe pour executer l'ajout du sondage dans une tache de fond
     * 
     */
    private class AddPoll extends AsyncTask<Void, Void, Boolean> {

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
            // The question field is locked while the task runs and unlocked in onPostExecute
            // whatever the result.
            editTextPoll.setFocusable(false);
            editTextPoll.setClickable(false);
            try {
                // Recupere l'ID du devise si le telephone est disponible
                TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(
                        Context.TELEPHONY_SERVICE);
                // Any exception during the lookup leaves deviceId null, and that value is passed
                // to addPoll.
                deviceId = telephonyManager.getDeviceId();
            } catch (Exception e) {
                deviceId = null;
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Ajout du sondage
            error = UpdatePolls.addPoll(context, editTextPoll.getText().toString(), deviceId);
            // addPoll returns an empty string on success. Any other text is the error that is
            // shown.
            return error.equals("");
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                // Si l'ajout a reussi, on synchronise le fragment des sondages avec la BDD
                // et on ferme la fenetre de dialogue
                if (fragment != null) {
                    // UpdatePolls.lastUpdate is cleared before synchronize. The dialog closes only
                    // when the static fragment is set, and if the user has not closed it already.
                    UpdatePolls.lastUpdate = null;
                    ((FragmentPolls) fragment).synchronize();
                    if (isAdded()) {
                        dialog.dismiss();
                    }
                }
            } else {
                // Sinon on affiche un message d'erreur
                Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
            }
            editTextPoll.setFocusable(true);
            editTextPoll.setClickable(true);
            // Active le bouton d'enregistrement
            save.setEnabled(true);
        }
    }

    /**
     * Accesseur du fragment des sondages
     * 
     * @return Fragment des sondages
     */
    public static MyContentListFragment getFragment() {
        return fragment;
    }

    /**
     * Mutateur du fragment des sondages
     * 
     * @param fragment
     *            Nouveau fragment des sondages
     */
    public static void setFragment(MyContentListFragment fragment) {
        // Static, so all instances of this dialog share the same target list.
        AddPollDialogFragment.fragment = fragment;
    }

}
