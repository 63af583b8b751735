/*
 * Shows the page strip as a full-screen dialog over the reader. onCreate sets the style and
 * fetches the shared ReaderDataHolder, and onCreateView inflates the RailwayView layout.
 * onActivityCreated then finds the ReaderViewController fragment, wires the click callback and
 * builds one item model per document page. The controller and view must be set before the dialog's
 * show listener centres the strip on the current page. Tapping the cover or a page makes the
 * controller jump there and closes the dialog.
 */
package com.melvarex.reader;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.melvarex.pourlascience.R;
import com.melvarex.viewer.controller.ReaderDataHolder;
import com.melvarex.viewer.controller.ReaderViewController;

public class RailwayFragment extends AppCompatDialogFragment
{
	private ReaderViewController readerViewController;
	private ReaderDataHolder readerDataHolder;
	private RailwayView railwayView;

	/**
	 * Both clicks navigate first and then dismiss. The cover click resolves its index from the
	 * reading direction through getCoverIndex.
	 */
	private RailwayView.RailwayViewCallback railwayViewCallback = new RailwayView.RailwayViewCallback()
	{
		@Override
		public void onCoverThumbClicked()
		{
			int coverIndex = getCoverIndex();
			readerViewController.goToPage(coverIndex);
			dismiss();
		}

		@Override
		public void onPageClickedAtIndex(int pageIndex)
		{
			readerViewController.goToPage(pageIndex);
			dismiss();
		}
	};

	private void fillViewAdaptersFromModel()
	{
		RailwayView.RailwayViewAdapter railwayViewAdapter = new RailwayView.RailwayViewAdapter();

		railwayViewAdapter.coverFilePath = readerDataHolder.getThumbnailPathAtIndex(getCoverIndex());
		railwayViewAdapter.isSeekbarInverted = readerDataHolder.getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT;

		// Single-page mode is forced by the landscape setting or by a portrait-only reader. The
		// cast requires the host activity to be a ReaderActivity.
		boolean forceSinglePage = readerDataHolder.getLandscapeMode() == ReaderDataHolder.LandscapeMode.SINGLE_PAGE_ONLY || ((ReaderActivity) getActivity()).getReaderOrientation() == ReaderDataHolder.ReaderOrientation.PORTRAIT_ONLY;

		for (int i = 0; i < readerDataHolder.getDocumentPagesCount(); i++)
		{
			RailwayItemView.RailwayItemViewAdapter railwayItemViewAdapter = new RailwayItemView.RailwayItemViewAdapter();

			// Every page in the controller's current page list is marked, so both pages of a
			// displayed spread appear selected.
			railwayItemViewAdapter.isSelected = readerViewController.getCurrentPageIndexList().contains(i);
			railwayItemViewAdapter.thumbFilePath = readerDataHolder.getThumbnailPathAtIndex(i);

			// Page numbers shown to the user are 1-based.
			railwayItemViewAdapter.pageNumber = i + 1;

			railwayItemViewAdapter.thumbnailAlignment = getThumbnailAlignment(i, forceSinglePage);

			railwayViewAdapter.railwayItemViewAdapterList.add(railwayItemViewAdapter);
		}

		railwayView.fillViewWithData(railwayViewAdapter);
	}

	private int getCoverIndex()
	{
		// The cover is the last page in right-to-left documents, for example index 9 of 10 pages,
		// and index 0 otherwise.
		return readerDataHolder.getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT ? readerDataHolder.getDocumentPagesCount() - 1 : 0;
	}

	/**
	 * Pages pair into spreads (1,2), (3,4) and so on, and each page leans toward its partner.
	 * Index 0 and, for an even page count, the last page stand alone and stay centred. With 6
	 * pages, indices 0 and 5 are centred; in left-to-right order, index 1 leans right and index 2
	 * leans left. Right-to-left order swaps the two directions, and forced single-page mode
	 * centres everything.
	 */
	private RailwayItemView.ThumbnailAlignment getThumbnailAlignment(int position, boolean forceSinglePage)
	{
		boolean lastOfEvenCount = position == readerDataHolder.getDocumentPagesCount() - 1 && readerDataHolder.getDocumentPagesCount() % 2 == 0;

		if (forceSinglePage || position == 0 || lastOfEvenCount)
			return RailwayItemView.ThumbnailAlignment.CENTER;

		else if (position % 2 == 1)
		{
			return readerDataHolder.getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT ? RailwayItemView.ThumbnailAlignment.TO_LEFT : RailwayItemView.ThumbnailAlignment.TO_RIGHT;
		}
		else
		{
			return readerDataHolder.getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT ? RailwayItemView.ThumbnailAlignment.TO_RIGHT : RailwayItemView.ThumbnailAlignment.TO_LEFT;
		}
	}

	public static RailwayFragment newInstance()
	{
		return new RailwayFragment();
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		// Looks up the reader fragment by its container id in the host activity; it must already
		// be attached there.
		readerViewController = (ReaderViewController) fragmentManager.findFragmentById(R.id.reader_fragment_layout);

		// The root of reader_railway_layout must be a RailwayView for this cast to hold.
		railwayView = (RailwayView) getView();
		railwayView.setRailwayViewCallback(railwayViewCallback);

		fillViewAdaptersFromModel();
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.FullScreenDialogTheme);

		readerDataHolder = ReaderDataHolder.getReaderDataHolder();
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(@Nullable Bundle savedInstanceState)
	{
		Dialog dialog = new Dialog(requireContext(), getTheme());

		dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationSlide;
		dialog.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(DialogInterface dialog)
			{
				// The strip is centred inverted only for right-to-left reading in landscape;
				// portrait centring is never inverted.
				boolean inverted = readerDataHolder.getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

				railwayView.centerRailwayAtPosition(readerViewController.getCurrentPageIndex(), inverted);
			}
		});

		return dialog;
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.reader_railway_layout, container, false);
	}
}
