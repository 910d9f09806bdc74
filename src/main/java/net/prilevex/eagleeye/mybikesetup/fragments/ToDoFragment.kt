package net.prilevex.eagleeye.mybikesetup.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton

import net.prilevex.eagleeye.mybikesetup.R
import net.prilevex.eagleeye.mybikesetup.data.Bike
import net.prilevex.eagleeye.mybikesetup.data.ToDo
import net.prilevex.eagleeye.mybikesetup.model.ToDoPageModel
import net.prilevex.eagleeye.mybikesetup.model.adapter.ToDoListAdapter

class ToDoFragment : MainPageFragmetInterface() {

    private lateinit var viewModel: ToDoPageModel
    private var todoListAdapter: ToDoListAdapter ? = null

    companion object{
        fun newInstance() = ToDoFragment()

        var BIKE_ID: String = "bikeid"
            private set
        fun createBundle(bike: Bike) : Bundle {
            var bundle = Bundle()
            // Requires a bike whose id is set, because the !! throws otherwise.
            bundle.putInt(BIKE_ID, bike.id!!)
            return bundle
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_todo, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The lambda reads viewModel only when tapped, which is after it is assigned below. While
        // no adapter exists yet, the safe call skips the tap.
        this.view!!.findViewById<FloatingActionButton>(R.id.addTodoBtn).setOnClickListener { todoListAdapter?.addEntry(viewModel.bikeId) }
        this.requireView().findViewById<RecyclerView>(R.id.todoList).layoutManager = LinearLayoutManager(this.context)
        // Must come before initMe, which calls viewModel.setBikeId. Swapping the order would
        // throw, because viewModel is lateinit.
        viewModel = ViewModelProviders.of(this).get(ToDoPageModel::class.java)
        initMe(savedInstanceState)

        viewModel.todos.observe(viewLifecycleOwner, Observer<List<ToDo>> { todos ->
            todoListAdapter = ToDoListAdapter(todos)
            this.requireView().findViewById<RecyclerView>(R.id.todoList).adapter = todoListAdapter
        })
    }

    override fun onBackKeyPressed(): Boolean {
        return false
    }

    /**
     * Saved state takes precedence over arguments. If a saved state exists but lacks BIKE_ID, the
     * arguments are not consulted and no bike id is set.
     */
    override fun initMe(savedInstanceState: Bundle?) {
        var data = savedInstanceState
        if (data == null) {
            data = arguments
        }
        if (data != null && data.containsKey(BIKE_ID)) {
            viewModel.setBikeId(data.getInt(BIKE_ID), this)
        }
    }
}
