package uk.co.tellefen.listengine;
import androidx.fragment.app.Fragment;
public abstract class BaseMapFragment extends Fragment {
}
