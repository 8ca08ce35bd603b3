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
import com.raldebex.city.service.UpdateCommunity;

/**
 * Fenetre de dialogue pour l'ajout d'un message dans la communaute
 * 
 */
public class AddCommunityDialogFragment extends SherlockDialogFragment implements DialogInterface.OnCancelListener,
        DialogInterface.OnDismissListener {

    /**
     * Champs editable du message a ajouter
     */
    private EditText editTextMessage;

    /**
     * Champs editable du lien a ajouter
     */
    private EditText editTextLink;

    /**
     * Texte indiquant le nombre de charateres saisies dans la zone editable du message
     */
    private TextView nbCar1;
    /**
     * Second counter that shows the same value as nbCar1. Both are refreshed together on every
     * edit.
     */
    private TextView nbCar2;

    /**
     * Bouton d'enregistrement
     */
    private Button save;

    /**
     * Contexte d'utilisation de la vue
     */
    private Context context;

    /**
     * Fragment des messages de la communaute
     */
    private static MyContentListFragment fragment;

    /**
     * Fenetre de dialogue
     */
    private AddCommunityDialogFragment dialog;

    /**
     * Methode pour creer une fenetre de dialogue
     * 
     * @return fenetre de dialogue
     */
    public static AddCommunityDialogFragment newInstance() {
        return new AddCommunityDialogFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so the inner AddCommunity task can dismiss this dialog once the post succeeds.
        dialog = this;
        context = getActivity();
        getDialog().setTitle(R.string.community_add_a_message);
        View v = inflater.inflate(R.layout.add_community, container, false);
        getDialog().getWindow().getAttributes().windowAnimations = R.style.MyDialogAnimation;
        editTextMessage = (EditText) v.findViewById(R.id.edit_message);
        editTextLink = (EditText) v.findViewById(R.id.edit_link);
        nbCar1 = (TextView) v.findViewById(R.id.lbl_nb_car);
        nbCar2 = (TextView) v.findViewById(R.id.lbl_nb_car2);
        save = (Button) v.findViewById(R.id.btn_save);
        // Refreshes the counters on every edit. For 12 characters both show "(12/500)". The 500 is
        // only displayed here, and this listener does not enforce it.
        editTextMessage.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Calcul le nombre de charateres saisies dans la zone editable du message
                nbCar1.setText("(" + editTextMessage.length() + "/500)");
                // Shows the same text as nbCar1, so both labels stay equal.
                nbCar2.setText("(" + editTextMessage.length() + "/500)");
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
                // A message that is empty or only whitespace is rejected here and no task is
                // started.
                boolean ok = true;
                // Test que le message n'est pas vide
                if (editTextMessage.getText() == null
                        || TextUtils.getTrimmedLength(editTextMessage.getText().toString()) == 0) {
                    ok = false;
                    // Affichage popup d'erreur
                    Toast.makeText(getActivity(), R.string.error_message_community_2, Toast.LENGTH_SHORT).show();
                }
                if (ok) {
                    // Execution de l'ajout du message
                    new AddCommunity().execute();
                }

            }
        });
        return v;
    }

    /**
     * Classe pour executer l'ajout du message dans une tache de fond
     * 
     */
    private class AddCommunity extends AsyncTask<Void, Void, Boolean> {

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
            // The fields are locked while the task runs so the text read in doInBackground cannot
            // change. onPostExecute unlocks them whatever the result.
            editTextMessage.setFocusable(false);
            editTextMessage.setClickable(false);
            editTextLink.setFocusable(false);
            editTextLink.setClickable(false);
            try {
                // Recupere l'ID du devise si le telephone est disponible
                TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(
                        Context.TELEPHONY_SERVICE);
                // Any failure, such as no telephony service, leaves deviceId null. The null value
                // is still passed to addCommunity.
                deviceId = telephonyManager.getDeviceId();
            } catch (Exception e) {
                deviceId = null;
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Ajout du message
            error = UpdateCommunity.addCommunity(getActivity(), editTextMessage.getText().toString(), editTextLink
                    .getText().toString(), deviceId);
            // An empty string means success. Any other string is the error text that onPostExecute
            // shows in a toast.
            return error.equals("");
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // On success the list is synchronized and the dialog closed only when the static
            // fragment is set. Otherwise the dialog stays open with its fields unlocked.
            if (result) {
                // Si l'ajout a reussi, on synchronise le fragment des messages de la communaute avec la BDD
                // et on ferme la fenetre de dialogue
                if (fragment != null) {
                    ((FragmentCommunity) fragment).synchronize();
                    dialog.dismiss();
                }
            } else {
                // Sinon on affiche un message d'erreur
                Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
            }
            editTextMessage.setFocusable(true);
            editTextMessage.setClickable(true);
            editTextLink.setFocusable(true);
            editTextLink.setClickable(true);
            // Active le bouton d'enregistrement
            save.setEnabled(true);
        }
    }

    /**
     * Accesseur du fragment des messages dans la communaute
     * 
     * @return Fragment des messages dans la communaute
     */
    public static MyContentListFragment getFragment() {
        return fragment;
    }

    /**
     * Mutateur du fragment des messages dans la communaute
     * 
     * @param fragment
     *            Nouveau fragment des messages dans la communaute
     */
    public static void setFragment(MyContentListFragment fragment) {
        // The field is static, so one value is shared by every instance of this dialog. It must be
        // set before a successful post can refresh the list and close the dialog.
        AddCommunityDialogFragment.fragment = fragment;
    }

}
